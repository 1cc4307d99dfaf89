<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Upload</title></head>
<body>
<h1>${message}</h1>
<p><a href="${requestSource == 'picturegallery' ? 'JSPPictureGallery' : 'JSPIndex'}">back</a></p>
</body></html>
