<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Picture gallery</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Picture gallery</h1>
<form action="FileUploadServlet?iComeFrom=picturegallery" method="post" enctype="multipart/form-data">
  <input type="file" name="picture" accept=".jpg"> <input type="submit" value="Upload">
</form>
<p>${numberOfPics} pictures</p>
<table>
<c:forEach var="pic" items="${uploadpics}">
  <tr><td><a href="upload/${pic}">${pic}</a></td>
  <td><a href="JSPPictureGallery?command=deletePicture&amp;picname=${fn:escapeXml(pageContext.request.contextPath)}/upload/${fn:replace(pic, '_COMPRESSED.JPG', '.JPG')}&amp;picnameCopressed=/upload/${pic}">delete</a></td></tr>
</c:forEach>
</table>
</body></html>
