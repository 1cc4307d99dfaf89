<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Delete data</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Delete data</h1>
<c:if test="${displayDataDeleteCount == 'yes'}"><p id="deletecount">${deleteCount} rows deleted.</p></c:if>
<h2>Sensors marked deleted</h2>
<p>Deleting a sensor removes its values, its rules with their actions and action logs, its history rows and the sensor itself.</p>
<table id="deletedbrickssensorlist">
<tr><th>brick</th><th>type</th><th>description</th><th>status</th><th></th></tr>
<c:forEach var="s" items="${deletedbrickssensorlist}">
  <tr><td>${s.brickid}</td><td>${s.type}</td><td>${fn:escapeXml(s.description)}</td><td>${s.status}</td><td>
  <form action="JSPDataManagementDelete" method="get"><input type="hidden" name="action" value="DeleteThisBrickPortSensor">
    <input type="hidden" name="deleteBrickUID" value="${s.brickid}"><input type="submit" value="Delete its data"></form></td></tr>
</c:forEach>
</table>
<h2>Radios</h2>
<table id="LIST_FROM_RADIO_ADDRESS"><c:forEach var="r" items="${LIST_FROM_RADIO_ADDRESS}"><tr><td>${r.radioId}</td></tr></c:forEach></table>
<h2>Active and inactive sensors</h2>
<table id="LIST_OF_ALL_BRICKS">
<tr><th>brick</th><th>type</th><th>description</th><th>status</th></tr>
<c:forEach var="b" items="${LIST_OF_ALL_BRICKS}"><tr><td>${b.brickuniqueid}</td><td>${b.bricktype}</td><td>${fn:escapeXml(b.userdescription)}</td><td>${b.status}</td></tr></c:forEach>
</table>
<p>As of ${VAL_NOW}</p>
</body></html>
