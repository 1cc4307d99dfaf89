<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Event log</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<p>Times in ${timezone3lettercode}</p>
<p><button onclick="postTo('JSPEventLog', {ajax: 'download'}, function (answer) { document.getElementById('download').textContent = answer; })">Build a data download</button>
<span id="download"></span> <a href="JSPDLValues">Download data</a></p>
<form action="JSPEventLog" method="get">Download file to delete: <input name="deleteFileWithName"> <input type="submit" value="Delete"></form>

<h2>Answers of the bricks (${successfulEventsSize})</h2>
<table id="latestdata">
<tr><th>brick</th><th>command</th><th>type (rule: operation)</th><th>port</th><th>value</th><th>correlation id</th><th>time</th><th></th></tr>
<c:forEach var="e" items="${latestdata}"><c:if test="${not empty e}">
  <tr><td>${e.brickstuniqueId}</td><td>${e.command}</td><td>${e.readingtype}</td><td>${e.readingport}</td><td>${empty e.readingvalue ? fn:escapeXml(e.readingtext) : e.readingvalue}</td><td>${e.xbeeCorrelID}</td><td>${e.createdtimestamp}</td><td><c:if test="${e.command == 'RULE' and not empty e.uniqueId}"><a href="JSPBrickDirectRuleDetails?EditDirectRuleID=${e.uniqueId}">direct rule</a></c:if></td></tr>
</c:if></c:forEach>
</table>

<%@ include file="WEB-INF/pending.jspf" %>
</body></html>
