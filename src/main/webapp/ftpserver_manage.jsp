<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Manage FTP server</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${empty requestScope.ftpUID or requestScope.ftpUID == 'new' ? 'New FTP server' : 'FTP server '.concat(requestScope.ftpUID)}</h1>
<p style="${empty error_message_Brickunique_ID_not_valid ? 'display: none;' : error_message_Brickunique_ID_not_valid}">The FTP server id is not valid.</p>
<p style="${empty error_message_Brickunique_ID_leght_not_valid ? 'display: none;' : error_message_Brickunique_ID_leght_not_valid}">The FTP server id does not have the right length.</p>
<c:if test="${requestScope.action == 'updated'}"><p id="saved">Saved.</p></c:if>
<form action="JSPManageFTPServer" method="post">
  <input type="hidden" name="ftpUID" value="${fn:escapeXml(requestScope.ftpUID)}">
  <input type="hidden" name="technicalUID" value="${fn:escapeXml(requestScope.ftpUID)}">
  Description: <input name="userdescription" value="${fn:escapeXml(userdescription)}"><br>
  Server: <input name="serverurl" value="${fn:escapeXml(serverurl)}"> IP: <input name="serverip" value="${fn:escapeXml(serverip)}">
  Port: <input name="port" type="number" value="${empty port ? 21 : port}"><br>
  User: <input name="user" value="${fn:escapeXml(user)}">
  Password: <input name="password" type="password" value="${fn:escapeXml(password)}"> ${fn:escapeXml(passwordNotEncrypted)}<br>
  Folder to write to: <input name="pathtowriteto" value="${fn:escapeXml(pathtowriteto)}"><br>
  <input type="submit" value="Save">
</form>
<p><a href="JSPFtpserver">FTP servers</a></p>
</body></html>
