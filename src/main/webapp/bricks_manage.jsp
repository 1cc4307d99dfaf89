<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Manage bricks</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Manage bricks</h1>
<form action="JSPManageBrick" method="get">
  Brick unique id (or a part of it): <input name="brickUID" value="${fn:escapeXml(brickUID)}"> <input type="submit" value="Find">
</form>
<c:if test="${not empty error_message_Brickunique_ID_not_valid}"><p style="${error_message_Brickunique_ID_not_valid}">The brick unique id is not valid.</p></c:if>
<c:if test="${not empty error_message_Brickunique_ID_leght_not_valid}"><p style="${error_message_Brickunique_ID_leght_not_valid}">The brick unique id must have 16 characters.</p></c:if>
<table id="bricksuilist">
<tr><th>brick</th><th>type</th><th>mode</th><th>settings</th></tr>
<c:forEach var="b" items="${bricksuilist}">
  <tr><td>${b.brickuniqueid}</td><td>${b.bricktype}</td><td>${b.pushpull}</td><td>
  <form action="JSPManageBrick" method="post">
    <input type="hidden" name="brickUID" value="${b.brickuniqueid}">
    <select name="status"><option value="1" ${b.status == 1 ? 'selected' : ''}>active</option><option value="0" ${b.status == 0 ? 'selected' : ''}>inactive</option><option value="-1" ${b.status == -1 ? 'selected' : ''}>deleted</option></select>
    <input name="portdescription" value="${fn:escapeXml(b.userdescription)}">
    <select name="picturename"><option value="${b.picturename}">${empty b.picturename ? 'no picture' : b.picturename}</option>
      <c:forEach var="pic" items="${uploadpics}"><option value="${pic}">${pic}</option></c:forEach></select>
    <select name="datacollectionminutes"><option value="1" ${b.cronschedule == '0 0/05 * * * ?' ? 'selected' : ''}>5 min</option><option value="2" ${b.cronschedule == '0 0/10 * * * ?' ? 'selected' : ''}>10 min</option><option value="3" ${b.cronschedule == '0 0/15 * * * ?' ? 'selected' : ''}>15 min</option><option value="4" ${b.cronschedule == '0 0/20 * * * ?' ? 'selected' : ''}>20 min</option><option value="5" ${b.cronschedule == '0 0/30 * * * ?' ? 'selected' : ''}>30 min</option><option value="6" ${b.cronschedule == '0 0 0/1 1/1 * ? *' ? 'selected' : ''}>1 h</option><option value="7" ${b.cronschedule == '0 0 0/2 1/1 * ? *' ? 'selected' : ''}>2 h</option><option value="8" ${b.cronschedule == '0 0 0/3 1/1 * ? *' ? 'selected' : ''}>3 h</option></select>
    ${b.cronschedule}
    <input type="submit" value="Save">
  </form></td></tr>
</c:forEach>
</table>
</body></html>
