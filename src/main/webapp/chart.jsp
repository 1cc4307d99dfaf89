<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Time series</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<p>Times in ${timezone3lettercode}</p>

<h2>Temperature and ADC sensors</h2>
<table id="brickslistasobj">
<tr><th>sensor</th><th>description</th><th>status</th></tr>
<c:forEach var="b" items="${brickslistasobj}">
  <tr><td><a href="JSPValues?selectedBrick=${b.uniqueId}">${b.brickuniqueid}</a></td><td>${fn:escapeXml(b.userdescription)}</td><td>${b.status == 1 ? 'active' : 'inactive'}</td></tr>
</c:forEach>
</table>

<%-- jsfilenames: two charts per brick with historical data, one per sensor above, one per active brick --%>
<c:set var="histoend" value="${2 * fn:length(brickslistasobjhisto)}"/>
<c:set var="timeend" value="${histoend + fn:length(brickidportlist)}"/>
<c:forEach var="tag" items="${jsfilenames}" varStatus="s">
  <c:if test="${s.index == 0 and histoend > 0}"><h2>Historical data</h2></c:if>
  <c:if test="${s.index == histoend and timeend > histoend}"><h2>Last 24 hours</h2></c:if>
  <c:if test="${s.index == timeend}"><h2>Latest ${dataRangeMinMaxAvgChartLength} values of the active sensors</h2></c:if>
  <div>${tag}</div>
</c:forEach>

<h2>Active sensors</h2>
<table id="activebrickslist">
<tr><th>sensor</th><th>description</th><th>type</th><th>mode</th></tr>
<c:forEach var="b" items="${activebrickslist}">
  <tr><td><a href="JSPValues?selectedBrick=${b.uniqueId}">${b.brickuniqueid}</a></td><td>${fn:escapeXml(b.userdescription)}</td><td>${b.bricktype}</td><td>${b.pushpull}</td></tr>
</c:forEach>
</table>
</body></html>
