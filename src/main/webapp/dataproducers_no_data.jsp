<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Data producers</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Data producers</h1>
<p id="nodata">No data points have been collected yet.</p>
</body></html>
