<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>FTP servers</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<p><a href="JSPManageFTPServer?ftpUID=new">New FTP server</a></p>
<table id="ftpservers">
<tr><th>description</th><th>server</th><th>IP</th><th>port</th><th>user</th><th>folder</th><th></th></tr>
<c:forEach var="f" items="${directrulesindb_list}">
  <tr><td>${fn:escapeXml(f.userdescription)}</td><td>${fn:escapeXml(f.serverurl)}</td><td>${fn:escapeXml(f.serverip)}</td><td>${f.port}</td><td>${fn:escapeXml(f.user)}</td><td>${fn:escapeXml(f.pathtowriteto)}</td>
  <td><a href="JSPManageFTPServer?ftpUID=${f.uniqueId}&amp;action=edit">edit</a> <a href="JSPFtpserver?action=delete&amp;ftpuid=${f.uniqueId}">delete</a></td></tr>
</c:forEach>
</table>
<form action="JSPFtpserver" method="get">
  <input type="hidden" name="action" value="connectNM">
  Publish the data of <select name="pickBrickForFTP"><c:forEach var="b" items="${allActiveBrick_list}"><option value="${b.uniqueId}">${b.brickuniqueid} ${fn:escapeXml(b.userdescription)}</option></c:forEach></select>
  on <select name="hFTPServerSelected"><c:forEach var="f" items="${directrulesindb_list}"><option value="${f.uniqueId}">${fn:escapeXml(f.userdescription)} ${fn:escapeXml(f.serverurl)}</option></c:forEach></select>
  <input type="submit" value="Assign">
</form>

<h2>Bricks of the FTP servers</h2>
<table id="allFTPwithbrick_list">
<tr><th>FTP server</th><th>brick</th><th>colour and schedule</th><th></th></tr>
<c:forEach var="l" items="${allFTPwithbrick_list}">
  <tr><td>${fn:escapeXml(l.ftpserver.userdescription)} ${fn:escapeXml(l.ftpserver.serverurl)}</td><td>${l.brick.brickuniqueid} ${fn:escapeXml(l.brick.userdescription)}</td><td>
  <form action="JSPFtpserver" method="get">
    <input type="hidden" name="action" value="editNM"><input type="hidden" name="hNMUniqueID" value="${l.link.uniqueId}">
    <input type="hidden" name="hBrickUniqueID" value="${l.link.bricksuniqueId}"><input type="hidden" name="hFTPServerSelectedNMedit" value="${l.link.ftpserveruniqueId}">
    #<input name="colorcode" value="${fn:escapeXml(l.link.colorcode)}" size="8"> <input name="ftpschedule" value="${fn:escapeXml(l.link.cronschedule)}" placeholder="0 0/05 * * * ?">
    <input type="submit" value="Save">
  </form></td>
  <td><a href="JSPFtpserver?action=remove&amp;ftpuid=${l.link.ftpserveruniqueId}&amp;brickUid=${l.link.bricksuniqueId}">remove</a></td></tr>
</c:forEach>
</table>

<%@ include file="WEB-INF/pending.jspf" %>
</body></html>
