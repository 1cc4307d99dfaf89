<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Action log</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>${message}</h1>
<p id="actionlogcount">The latest ${countOfActionLog} of ${countOfActionLogTotal} action runs. Times in ${timezone3lettercode}.</p>
<table id="actionlog" border="1">
<tr><th>time</th><th>sensor</th><th>rule</th><th>value</th><th>read at</th><th>action</th><th>to</th><th>result</th></tr>
<c:forEach var="c" items="${compositeActionLoglist}">
  <tr><td>${c.actionlog.createdtimestamp}</td>
  <td>${c.brick.brickuniqueid}<c:if test="${c.brick.userdescription != c.brick.brickuniqueid}"> ${fn:escapeXml(c.brick.userdescription)}</c:if></td>
  <td>${c.rule.ruletext} ${c.rule.triggertext} ${fn:escapeXml(c.rule.ruledescription)}</td>
  <td>${c.actionlog.readingvalue}</td>
  <td>${c.actionlog.readingtimestamp}</td>
  <td>${c.actionlog.actionname}${empty c.action ? ' (deleted since)' : (c.action.active ? '' : ' (inactive now)')}</td>
  <td>${fn:escapeXml(c.actionlog.address)}</td>
  <td>${fn:escapeXml(c.actionlog.result)}</td></tr>
</c:forEach>
</table>
</body></html>
