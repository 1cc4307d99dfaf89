<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Action log</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<p id="actionlogcount">The latest ${countOfActionLog} of ${countOfActionLogTotal} action runs. Times in ${timezone3lettercode}.</p>
<c:set var="runs" value="${compositeActionLoglist}"/><c:set var="runsid" value="actionlog"/>
<%@ include file="WEB-INF/actionruns.jspf" %>
</body></html>
