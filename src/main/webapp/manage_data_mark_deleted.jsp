<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Mark a sensor deleted</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Mark a sensor deleted</h1>
<c:if test="${dataDeleteSucessful == 'yes'}"><p id="result">The sensor ${fn:escapeXml(param.targetSensorAdress)} is marked deleted; its data can now be deleted under Delete data.</p></c:if>
<c:if test="${dataDeleteInputNotValid == 'yes'}"><p id="result">No sensor has the address ${fn:escapeXml(param.targetSensorAdress)}.</p></c:if>
<form action="JSPDataManagementMarkDeleted" method="get">
  <input type="hidden" name="datamigrationstep" value="1">
  Sensor: <select name="targetSensorAdress"><c:forEach var="t" items="${targetlist}"><option value="${t.brickid}">${t.brickid} ${fn:escapeXml(t.description)}</option></c:forEach></select>
  <input type="submit" value="Mark deleted">
</form>
<table id="targetlist">
<tr><th>brick</th><th>type</th><th>description</th><th>status</th></tr>
<c:forEach var="t" items="${targetlist}"><tr><td>${t.brickid}</td><td>${t.type}</td><td>${fn:escapeXml(t.description)}</td><td>${t.status}</td></tr></c:forEach>
</table>
<p>As of ${VAL_NOW}</p>
</body></html>
