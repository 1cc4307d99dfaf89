<%@ page contentType="text/html; charset=UTF-8" import="com.jalmefen.sensors.config.PropertiesFileReader" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Download data</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<p><button onclick="postTo('JSPDLValues', {ajax: 'download'})">Build a data download</button> (a file of all stored readings)</p>
<c:set var="folder" value="${PropertiesFileReader.getInstance().getProperty('downloaddata.foldername')}"/>
<table id="directoryfilelist">
<tr><th>file</th><th>bytes</th><th>created</th><th></th></tr>
<c:forEach var="f" items="${directoryfilelist}">
  <tr><td><a href="${folder}/${fn:escapeXml(f.name)}">${fn:escapeXml(f.name)}</a></td><td>${f.size}</td><td>${f.created}</td>
  <td><a href="JSPDLValues?deleteFileWithName=${fn:escapeXml(f.name)}">delete</a></td></tr>
</c:forEach>
</table>
</body></html>
