<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Data producers</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Data producers</h1>
<form action="JSPDataProducers" method="get">
  Top <input name="displayNumberOfTop" value="${displayNumberOfTopValue}" size="4"> <input type="submit" value="Show">
</form>
<p id="summary">${displayTotalDatapoints} data points from ${displayStartDate} to ${displayEndDate} by ${displayNumberOfTotalValue} producers: the top ${displayNumberOfTopValue} and ${displayNumberOfNotTopValue} others.</p>
<script>drawChart("data-points-total-top.json", "Data points by rank of the producer; the last point: all others", 0);</script>
<table id="topProducerList">
<tr><th>rank</th><th>sensor</th><th>description</th><th>data points</th></tr>
<c:forEach var="p" items="${topProducerList}" varStatus="s">
  <tr><td>${s.count <= displayNumberOfTopValue ? s.count : 'other'}</td><td>${empty p.brick ? p.techid : p.brick.brickuniqueid}</td><td>${fn:escapeXml(p.brick.userdescription)}</td><td>${p.count}</td></tr>
</c:forEach>
</table>
</body></html>
