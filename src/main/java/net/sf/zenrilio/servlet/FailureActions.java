/*
 * Action names that tag recorded failures and the ban checks.
 */
package net.sf.zenrilio.servlet;

public interface FailureActions {
  String LOGIN = "login" ;
  String CERTIFY = "certify" ;
}
