<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Historical data</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Historical data</h1>
<form action="JSPHistoricalData" method="get">
  <input type="hidden" name="action" value="createHISTOData">
  <select name="inputbrickuid"><c:forEach var="b" items="${VAL_PUSHBRICKS}"><option value="${b.brickuniqueid}" ${b.brickuniqueid == param.inputbrickuid ? 'selected' : ''}>${b.brickuniqueid} ${fn:escapeXml(b.userdescription)}</option></c:forEach></select>
  <input type="submit" value="Produce the history of this sensor">
</form>
<p><a href="JSPHistoricalData?action=createHISTOData">Produce the history of all sensors</a> |
<a href="JSPHistoricalData?action=createJSON">Rebuild the collected data points file</a></p>
<p>Oldest value: ${OLDESTDATE}; execution time: ${EXECUTIONTIME}</p>

<c:if test="${not empty histovsbricksvalcount}">
<h2>History and values per day (${histovsbricksvalcountsize} days)</h2>
<table id="histovsbricksvalcount">
<tr><th>day</th><th>history rows</th><th>values in history</th><th>values</th><th>agree</th><th>min</th><th>max</th><th>avg</th><th>stddev</th>
<th>20 %</th><th>40 %</th><th>50 %</th><th>60 %</th><th>80 %</th><th></th></tr>
<c:forEach var="r" items="${histovsbricksvalcount}">
  <tr><td>${r.dateAsString}</td><td>${r.countFoundInHistoTable}</td><td>${r.countValueInHistoTable}</td><td>${r.countFoundInValueTable}</td><td>${r.countValueInHistoTable == r.countFoundInValueTable ? 'yes' : 'NO'}</td><td>${r.bhvdo.readingmin}</td><td>${r.bhvdo.readingmax}</td><td>${r.bhvdo.readingavg}</td><td>${r.bhvdo.readingstddev}</td><td>${r.bhvdo.prctl20}</td><td>${r.bhvdo.prctl40}</td><td>${r.bhvdo.prctl50}</td><td>${r.bhvdo.prctl60}</td><td>${r.bhvdo.prctl80}</td>
  <td><button onclick="postTo('JSPHistoricalData', {commando: 'calcHistoForDate', date: '${r.dateAsString}'})">Recalculate</button></td></tr>
</c:forEach>
</table>
</c:if>

<c:if test="${not empty brickslistasobjhisto}">
<h2>Daily averages of the sensors</h2>
<c:forEach var="tag" items="${jsfilenames}"><div>${tag}</div></c:forEach>
</c:if>
</body></html>
