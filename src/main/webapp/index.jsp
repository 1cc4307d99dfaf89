<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Dashboard</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<h2>Active push sensors</h2>
<table id="brickspushsensorlist">
<tr><th>sensor</th><th>description</th><th>latest value</th><th>time</th></tr>
<c:forEach var="s" items="${sessionScope.brickspushsensorlist}">
  <tr id="${s.id}"><td>${s.brickid}</td><td>${fn:escapeXml(s.description)}</td><td>${s.val}</td><td>${s.timestamp}</td></tr>
</c:forEach>
</table>
<h2>Last 2 hours</h2>
<c:forEach var="js" items="${jsfilenames}">${js}</c:forEach>
<h2>Last ${sessionScope.lastactionslistlength} actions</h2>
<c:set var="runs" value="${sessionScope.lastactions}"/><c:set var="runsid" value="lastactions"/>
<%@ include file="WEB-INF/actionruns.jspf" %>
<h2>Latest action of each rule</h2>
<c:set var="runs" value="${sessionScope.uniquebyrulelatestactions}"/><c:set var="runsid" value="uniquebyrulelatestactions"/>
<%@ include file="WEB-INF/actionruns.jspf" %>
<h2>Values collected per day</h2>
<script src="js/custom_stackchart_dataproducers.js"></script>
<p><a href="JSPIndex?action=RecalcCollectedDataPoints">Recalculate</a></p>
</body></html>
