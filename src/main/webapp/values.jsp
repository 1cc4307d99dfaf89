<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Values</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<form action="JSPValues" method="get">
  Sensor (technical id or brick unique id): <input name="selectedBrick" value="${fn:escapeXml(param.selectedBrick)}" size="40"> <input type="submit" value="Show">
</form>
<p style="${error_message_no_brickid}">Please name a sensor.</p>
<p style="${error_message_Brickunique_ID_leght_not_valid}">The sensor id is not valid.</p>
<p style="${error_message_no_brickfound}">No sensor with this id.</p>
<p style="${error_message_no_brickvalues}">This sensor has no values yet.</p>
<c:if test="${not empty valueslist}">
<h2>${valueslist.brick.brickuniqueid} ${fn:escapeXml(valueslist.brick.userdescription)}</h2>
<p>${valueslist.count} values; the time chart shows the latest ${dataCountForTimechart}. Times in ${timezone3lettercode}</p>
<c:forEach var="tag" items="${jsfilenames}" end="3"><div>${tag}</div></c:forEach>
<c:forEach var="k" items="${valueClasses}" varStatus="s">
  <h3>Periods: ${k}</h3><div>${jsfilenames[s.index + 4]}</div>
</c:forEach>
<table id="valueslist">
<tr><th>time</th><th>value</th><th>type</th><th>port</th></tr>
<c:forEach var="v" items="${valueslist.values}">
  <tr><td>${v.createdtimestamp}</td><td>${v.readingvalue}</td><td>${v.readingtype}</td><td>${v.readingport}</td></tr>
</c:forEach>
</table>
</c:if>
</body></html>
