<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Calibrate</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Calibrate temperature sensors</h1>

<c:if test="${userFlowStep1 == '1'}">
<h2>Step 1: select the sensors</h2>
<table id="brickssensorlistall">
<tr><th></th><th>sensor</th><th>description</th></tr>
<c:forEach var="b" items="${sessionScope.brickssensorlistall}">
  <tr><td><input type="checkbox" id="${b.brickuniqueid}Checked" ${b.selected ? 'checked' : ''}
    onchange="postTo('JSPCalibrate', {command: 'sendSelectedSensorsValue', sensorAddress: this.id, valueChangedTo: this.checked ? 1 : 0}, function () {})"></td>
  <td>${b.brickuniqueid}</td><td>${fn:escapeXml(b.userdescription)}</td></tr>
</c:forEach>
</table>
<p><a href="JSPCalibrate?processStep=1SelectionToDisplaySelection">Next: the selection</a></p>
</c:if>

<c:if test="${userFlowStep2 == '1'}">
<h2>Step 2: the selected sensors</h2>
<table id="brickssensorlistselected">
<tr><th>sensor</th><th>description</th></tr>
<c:forEach var="b" items="${brickssensorlistselected}"><tr><td>${b.brickuniqueid}</td><td>${fn:escapeXml(b.userdescription)}</td></tr></c:forEach>
</table>
<p><a href="JSPCalibrate?processStep=1BackToDisplaySelection">Back</a> | <a href="JSPCalibrate?processStep=3SelectionToDisplayINputConfig">Next: reference and description</a></p>
</c:if>

<c:if test="${userFlowStep3 == '1'}">
<h2>Step 3: reference and description</h2>
<form action="JSPCalibrate" method="post">
<input type="hidden" name="command" value="GoToReViewAndStart"><input type="hidden" name="processStep" value="4DisplaySelectionToStartConfirm">
<p>Number of the calibration: <input name="calibrationIDSelected" value="${calibrationIDSelected}" size="3"> (created ${timestampUsed})</p>
<p>Description: <input name="userdescriptionCalibration" size="40"></p>
<p>Reference: <select name="selectRefValueType"><option value="average">the average of the sensors</option><option value="median">the median of the sensors</option><option value="otherSensor">the sensor</option></select>
<select name="selectRefSensor"><option value=""></option><c:forEach var="b" items="${brickssensorlistselected}"><option value="${b.brickuniqueid}">${b.brickuniqueid} ${fn:escapeXml(b.userdescription)}</option></c:forEach></select></p>
<p>Picture: <select name="picturename"><option value=""></option><c:forEach var="p" items="${sessionScope.uploadpics}"><option value="./upload/${p}">${p}</option></c:forEach></select></p>
<input type="submit" value="Next: review">
</form>
</c:if>

<c:if test="${userFlowStep4 == '1'}">
<h2>Step 4: review</h2>
<table id="review">
<tr><td>number</td><td>${calibrationIDUsed}</td></tr>
<tr><td>created</td><td>${timestampUsed}</td></tr>
<tr><td>description</td><td>${fn:escapeXml(descriptionUsed)}</td></tr>
<tr><td>reference</td><td>${calibrationReferenceUsed} ${fn:escapeXml(calibrationReferenceUsedExpl)}</td></tr>
<tr><td>picture</td><td>${fn:escapeXml(picturename)}</td></tr>
</table>
<table id="brickssensorlistselected">
<tr><th>sensor</th><th>description</th></tr>
<c:forEach var="b" items="${brickssensorlistselected}"><tr><td>${b.brickuniqueid}</td><td>${fn:escapeXml(b.userdescription)}</td></tr></c:forEach>
</table>
<c:if test="${hasCalibrationStarted == '0'}">
<form action="JSPCalibrate" method="post"><input type="hidden" name="command" value="5StartCalibration"><input type="hidden" name="processStep" value="5StartCalibration">
<input type="submit" value="Start the calibration"></form>
</c:if>
</c:if>

<c:if test="${userFlowStep5 == '1'}">
<h2>Step 5: the calibration runs</h2>
<p>Calibration <span id="calibrationIDToStop">${calibrationIDToStop}</span> records the readings of the sensors:
<c:forEach var="b" items="${currentCalibrationProgressMeasuredValuesToReference}"> ${b.brickuniqueid}</c:forEach></p>
<c:forEach var="tag" items="${jsfilenames}"><div>${tag}</div></c:forEach>
<button onclick="postTo('JSPCalibrate', {command: 'sendUpdateCalibrationWorkinProgressCharts'}, function () {})">Update the charts</button>
<form action="JSPCalibrate" method="post"><input type="hidden" name="command" value="stopCalibration"><input type="hidden" name="calibrationIDToStop" value="${calibrationIDToStop}">
<input type="submit" value="Stop the calibration"></form>
</c:if>

<c:if test="${param.command == 'stopCalibration'}">
<p id="stopped">The calibration is stopped and its calibration values are computed: see the <a href="JSPCalibrationManager">calibrations</a>.</p>
</c:if>
</body></html>
