<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Data migration</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Data migration</h1>
<p id="step">Step ${DATA_MIG_STEP}</p>
<c:if test="${DATA_MIG_STEP == '2'}"><p id="counts">${DATA_MIG_TYPE}: ${DATACOUNT} rows at the source, ${DATACOUNT_TARGET} at the ${DATACOUNT_TARGET_DESC}. Send the same choice again to migrate.</p></c:if>
<c:if test="${DATA_MIG_STEP == '3' or DATA_MIG_STEP == '4'}"><p id="counts">Migrated.<c:if test="${DATA_MIG_TYPE == 'xbeeradio'}"> ${DATACOUNT} values left at the source radio, ${DATACOUNT_TARGET} at the target radio.</c:if></p></c:if>
<form action="JSPManageDataMigration" method="get">
  <input type="hidden" name="datamigrationstep" value="${DATA_MIG_STEP == '2' ? '2' : '1'}">
  Migrate <select name="migrationtype"><option value="xbeeradio">a radio</option><option value="owsensor" ${DATA_MIG_TYPE == 'owsensor' ? 'selected' : ''}>a 1-wire sensor</option></select><br>
  Radio: from <select name="fromRadioAddres"><c:forEach var="r" items="${LIST_FROM_RADIO_ADDRESS}"><option ${r.radioId == fromRadioAddres ? 'selected' : ''}>${r.radioId}</option></c:forEach></select>
  to the radio <input name="targetRadioAdress" value="${fn:escapeXml(TARGET_RADIO)}"><br>
  Sensor: from <select name="fromSensorAddres"><c:forEach var="b" items="${LIST_OF_ALL_BRICKS}"><option value="${b.uniqueId}" ${b.selected ? 'selected' : ''}>${b.brickuniqueid} ${fn:escapeXml(b.userdescription)}</option></c:forEach></select>
  <select name="sensorMigrationtype"><option value="newSensor">to the sensor</option><option value="garbage" ${param.sensorMigrationtype == 'garbage' ? 'selected' : ''}>to the garbage (delete its data)</option></select>
  <input name="targetSensorAdress" value="${fn:escapeXml(TARGET_SENSOR)}"><br>
  <input type="submit" value="${DATA_MIG_STEP == '2' ? 'Migrate' : 'Count the data'}">
</form>
<h2>Sensors marked deleted</h2>
<table id="deletedbrickssensorlist">
<tr><th>brick</th><th>type</th><th>description</th><th>status</th></tr>
<c:forEach var="s" items="${deletedbrickssensorlist}"><tr><td>${s.brickid}</td><td>${s.type}</td><td>${fn:escapeXml(s.description)}</td><td>${s.status}</td></tr></c:forEach>
</table>
<p>As of ${VAL_NOW}</p>
</body></html>
