<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Bricks</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<script>
/* asks a radio for its sensors and ports, gives it time to answer, then lists what it sent */
function sensorList(radio) {
	var asked = radio == "BASESTATION" ? Promise.resolve() : fetch("JSPBricks?scannSList=1&XbeeAddrForSList=" + radio)
		.then(function () { return new Promise(function (done) { setTimeout(done, 3000); }); });
	asked.then(function () { postTo("JSPBricks", { command: "SLIST", radioaddress: radio }); });
}
</script>
<h1>${message}</h1>
<p>Times in ${timezone3lettercode}</p>

<h2>Radio network</h2>
<button onclick="postTo('JSPBricks', {command: 'SCANRNETWORK'})">Scan the network</button>
<a href="JSPBricks?removeFromList=all">Remove the discovery entries</a>
<p style="display: ${scanresultvisible}">Node discovery sent: the radios that answer appear below (reload the page).</p>
<table id="nodelist">
<tr><th>discovered</th><th>in database</th><th></th></tr>
<c:forEach var="n" items="${nodelist}">
  <tr><td>${n.brickuniqueId}</td><td>${n.status == '1' ? 'yes' : 'no'}</td><td>
  <c:choose>
    <c:when test="${n.brickuniqueId == 'BASESTATION' or fn:length(n.brickuniqueId) == 16}">
      <button onclick="sensorList('${n.brickuniqueId}')">Sensor list</button>
      <c:if test="${n.brickuniqueId != 'BASESTATION'}"><a href="JSPBricks?addToDB=${n.brickuniqueId}_00000000">Add radio</a></c:if>
    </c:when>
    <c:when test="${fn:startsWith(n.brickuniqueId, 'BASESTATION_')}">
      <button onclick="postTo('JSPBricks', {command: 'sendSelectedSensorToAddToDB', sensorAddress: '${n.brickuniqueId}'})">Add</button>
    </c:when>
    <c:otherwise><a href="JSPBricks?addToDB=${n.brickuniqueId}">Add</a></c:otherwise>
  </c:choose>
  </td></tr>
</c:forEach>
</table>
<p>Radios in the database:
<c:forEach var="radio" items="${xbeelist}"> ${radio} <button onclick="sensorList('${radio}')">Sensor list</button></c:forEach></p>

<h2>Active sensors</h2>
<table id="activebrickssensorlist">
<tr><th>sensor</th><th>description</th><th>value</th><th>time</th><th>last 24 hours</th></tr>
<c:forEach var="s" items="${activebrickssensorlist}">
  <tr><td>${s.brickid}</td><td>${s.description}</td><td>${s.val}</td><td>${s.timestamp}</td>
  <td><script src="js/custom_timechart_${s.brickid}.js"></script></td></tr>
</c:forEach>
</table>

<h2>All sensors</h2>
<table id="brickssensorlistall">
<tr><th>sensor</th><th>type</th><th>mode</th><th>settings</th></tr>
<c:forEach var="b" items="${brickssensorlistall}">
  <tr><td>${b.brickuniqueid}</td><td>${b.bricktype}</td><td>${b.pushpull}</td><td>
  <form onsubmit="postTo('JSPBricks', this); return false;">
    <input type="hidden" name="command" value="transmitMODALBrickConfigValues">
    <input type="hidden" name="radioaddress" value="${b.brickuniqueid}">
    <input name="description" value="${fn:escapeXml(b.userdescription)}">
    <select name="active"><option value="1" ${b.status == 1 ? 'selected' : ''}>active</option><option value="0" ${b.status == 1 ? '' : 'selected'}>inactive</option></select>
    <select name="datacollectionminutes"><option value="1" ${b.cronschedule == '0 0/05 * * * ?' ? 'selected' : ''}>5 min</option><option value="2" ${b.cronschedule == '0 0/10 * * * ?' ? 'selected' : ''}>10 min</option><option value="3" ${b.cronschedule == '0 0/15 * * * ?' ? 'selected' : ''}>15 min</option><option value="4" ${b.cronschedule == '0 0/20 * * * ?' ? 'selected' : ''}>20 min</option><option value="5" ${b.cronschedule == '0 0/30 * * * ?' ? 'selected' : ''}>30 min</option><option value="6" ${b.cronschedule == '0 0 0/1 1/1 * ? *' ? 'selected' : ''}>1 h</option><option value="7" ${b.cronschedule == '0 0 0/2 1/1 * ? *' ? 'selected' : ''}>2 h</option><option value="8" ${b.cronschedule == '0 0 0/3 1/1 * ? *' ? 'selected' : ''}>3 h</option></select>
    ${b.cronschedule}
    <input type="submit" value="Save">
  </form></td></tr>
</c:forEach>
</table>
</body></html>
