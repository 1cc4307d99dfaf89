<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Move a sensor's values</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Move a sensor's values</h1>
<c:if test="${dataMigrationSucessful == 'yes'}"><p id="result">The values and history rows were moved to ${fn:escapeXml(param.targetSensorAdress)}.</p></c:if>
<c:if test="${dataMigrationSucessful == 'no'}"><p id="result">The two sensors are of different types: nothing was moved.</p></c:if>
<c:if test="${dataMigrationSameTargetAndSource == 'yes'}"><p id="result">Source and target are the same sensor.</p></c:if>
<c:if test="${dataMigrationNotFound == 'yes'}"><p id="result">The source or the target sensor does not exist.</p></c:if>
<c:if test="${dataMigrationInputNotValid == 'yes'}"><p id="result">Choose a source and a target sensor.</p></c:if>
<form action="JSPDataManagementMoveSensor" method="get">
  <input type="hidden" name="datamigrationstep" value="1">
  From: <select name="fromSensorAddres"><c:forEach var="t" items="${targetlist}"><option value="${t.techid}">${t.brickid} ${fn:escapeXml(t.description)}</option></c:forEach></select>
  to: <select name="targetSensorAdress"><c:forEach var="t" items="${targetlist}"><option value="${t.brickid}">${t.brickid} ${fn:escapeXml(t.description)}</option></c:forEach></select>
  <input type="submit" value="Move the values">
</form>
<table id="targetlist">
<tr><th>brick</th><th>type</th><th>description</th><th>status</th></tr>
<c:forEach var="t" items="${targetlist}"><tr><td>${t.brickid}</td><td>${t.type}</td><td>${fn:escapeXml(t.description)}</td><td>${t.status}</td></tr></c:forEach>
</table>
<p>As of ${VAL_NOW}</p>
</body></html>
