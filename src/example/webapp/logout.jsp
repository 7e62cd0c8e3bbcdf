<%@ page import="net.sf.zenrilio.CRFactory" %><%
  // the framework keeps the sign-in in its state, which survives a new session
  CRFactory.getManager().recordLogout(request);
  session.invalidate();
%><!DOCTYPE html>
<html><head><title>Signed out</title></head>
<body><p>You are signed out.</p><p><a href="index.html">Sign in again</a></p></body></html>
