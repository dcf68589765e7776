/*
 * Lists the tables of a JDBC source: it reads jdbc.properties from the working directory, calls
 * login with the principal and keytab, loads the driver class, connects and prints every table
 * name. It first prints the working directory and its own class loader, which shows which loader
 * it was loaded by when run through AddOnLibraryClassFactory.
 */
package com.bradato.classloader.standalone;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

public class HiveKerberosPrvtClassLoader  {
   public void scan(String[] args) throws Exception {

      System.err.println("DebugJdbcHiveKerberos.scan props: " + new File(".").getAbsolutePath());
      ClassLoader cl = getClass().getClassLoader();
      System.out.println("Using class loader " + cl);

      Properties p = new Properties();
      // The try-with-resources closes the file even when loading the properties fails.
      try (FileInputStream in = new FileInputStream("jdbc.properties")) {
         p.load(in);
      }
      String driverName = p.getProperty("jdbcDriver");
      String connectionSt = p.getProperty("connectionString");
      String principal = p.getProperty("principal");
      // Used when the properties file has no keytabFile entry.
      String keytabFile = p.getProperty("keytabFile", "/etc/security/keytabs/hive.service.keytab");

      login(principal, keytabFile);

      // verifies the driver was loaded
      Class.forName(driverName);

      Connection con = DriverManager.getConnection(connectionSt);

      try {
         DatabaseMetaData dbmd = con.getMetaData ();
         ResultSet r = dbmd.getTables(null, null, null, null);
         while (r.next()) {
            // Column 3 of a DatabaseMetaData.getTables row is TABLE_NAME.
            System.out.println(r.getString(3));
         }
         r.close();
      } finally {
         // The connection is closed even when reading the metadata throws.
         con.close();
      }
   }

   private void login(String principal, String file) throws Exception {
   }

}
