/*
 * Shared file-name strings: a .dat and a .pem name for each of cert, pvk and ca.
 */
package com.belrobex.dixim.android.activation.customize;

public class JniLibrary {
  static public String CERT_DAT = "cert.dat";
  static public String PVK_DAT = "pvk.dat";
  static public String CA_DAT = "ca.dat";
  static public String CERT_PEM = "cert.pem";
  static public String PVK_PEM = "pvk.pem";
  static public String CA_PEM = "ca.pem";
}
