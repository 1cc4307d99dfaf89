<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Calibrations</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Calibrations</h1>
<p>A running calibration has its number (10 to 99), a stopped one 0. <a href="JSPCalibrate">New calibration</a></p>
<table id="allCalibrationsList" border="1">
<tr><th>calibration</th><th>number</th><th>description</th><th>created</th><th>reference</th><th>values</th><th>min</th><th>max</th><th>picture</th><th></th></tr>
<c:forEach var="c" items="${sessionScope.allCalibrationsList}">
  <tr id="calibration_${c.uniqueId}"><td>${c.uniqueId}</td><td>${c.status}</td><td>${fn:escapeXml(c.userdescription)}</td><td>${c.createdtimestamp}</td>
  <td>${empty c.referenceSensorName ? c.reference : c.referenceSensorName}</td><td>${c.calibrationTotalDataCount}</td><td>${c.minValue}</td><td>${c.maxValue}</td>
  <td>${fn:escapeXml(c.picturename)}</td>
  <td><a href="JSPCalibrationManager?command=ShowCalibrationDetails&calibrationUID=${c.uniqueId}">Details</a>
  <c:if test="${c.status != 0}"><button onclick="postTo('JSPCalibrationManager', {command: 'stopCalibration', calibrationIDToStop: '${c.uniqueId}'})">Stop</button></c:if>
  <button onclick="if (confirm('Delete this calibration?')) postTo('JSPCalibrationManager', {command: 'deleteCalibration', calibrationIDToStop: '${c.uniqueId}'}, function () { location = 'JSPCalibrationManager'; })">Delete</button></td></tr>
</c:forEach>
</table>

<c:if test="${userFlowStep2ShowCalibrationDetails == '1'}">
<h2>Calibration ${calibrationIDToStop}: ${fn:escapeXml(descriptionUsed)}</h2>
<p>Number ${calibrationIDUsed}, created ${timestampUsed}, reference: ${calibrationReference == 'average' or calibrationReference == 'median' ? calibrationReference : 'the sensor marked'}</p>
<table id="brickCalibraionIDHelper">
<tr><th>sensor</th><th>description</th><th></th></tr>
<c:forEach var="h" items="${brickCalibraionIDHelper}"><tr><td>${h.brickUniqueId}</td><td>${fn:escapeXml(h.brickUserDescription)}</td><td>${h.brickTechId == calibrationReference ? 'reference' : ''}</td></tr></c:forEach>
</table>
<p>Per sensor: the correction (reference minus reading) by reading, the number of corrections by correction, the readings over time.</p>
<c:forEach var="tag" items="${jsfilenames}"><div>${tag}</div></c:forEach>
<form onsubmit="postTo('JSPCalibrationManager', this); return false;">
<input type="hidden" name="command" value="setNewPicture"><input type="hidden" name="calibrationID" value="${calibrationIDToStop}"><input type="hidden" name="calibrationUID" value="${calibrationIDToStop}">
Picture: <select name="pictureName"><c:forEach var="p" items="${uploadpics}"><option value="${p.picturenamesimple}">${p.picturenamesimple}</option></c:forEach></select>
<input type="submit" value="Set the picture">
</form>
</c:if>
</body></html>
