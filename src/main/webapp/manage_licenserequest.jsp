<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><title>Licence request</title></head>
<body>
<%@ include file="WEB-INF/menu.jspf" %>
<h1>Licence request</h1>
<c:choose>
<c:when test="${canNotAccessTheURLForOfferingFile}">
  <p id="offeringsnotreachable">The offerings can't be reached at ${fn:escapeXml(canNotAccessTheURLForOfferingFileURL)}.</p>
</c:when>
<c:otherwise>
  <table id="offerings">
  <tr><th>licence</th><th>features</th><th>price</th></tr>
  <c:forEach var="o" items="${licenseTypeDropDownList}">
    <tr><td>${fn:escapeXml(o.name)}</td><td>${fn:escapeXml(o.features)}</td><td>${o.endPriceAsBigDecimal}</td></tr>
  </c:forEach>
  </table>
  <c:if test="${inputnotvlid}"><p id="inputnotvalid">Please enter your e-mail address.</p></c:if>
  <form action="JSPLicenseRequest" method="get">
    <input type="hidden" name="command" value="sendOffLicenseRequest">
    <input type="hidden" name="licenseReqID" value="${licenseReqID}">
    <p>Request ${licenseReqID}, created ${currentTimeTSFromSystem} ${timezone3lettercode}</p>
    <select name="licenseType"><c:forEach var="o" items="${licenseTypeDropDownList}">
      <option value="${fn:escapeXml(o.id)}">${fn:escapeXml(o.name)}</option></c:forEach>
    </select>
    e-mail <input type="text" name="licenseReqEmail" value="${fn:escapeXml(param.licenseReqEmail)}">
    <input type="submit" value="Request">
  </form>
</c:otherwise>
</c:choose>
</body></html>
