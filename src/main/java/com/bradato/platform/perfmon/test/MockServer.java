/*
 * Runs the real monitoring implementation on an embedded in-memory Derby database for tests. The
 * constructor sets up the configuration, the data store factory and the registry. start() then
 * builds the connection sources and hands the same JdbcTemplates and transaction template to both
 * the base class and the factory, initialises the base, and creates the metric poller. close()
 * shuts the base and the poller down, then closes both data sources and stops Derby, even if the
 * first steps fail.
 */
package com.bradato.platform.perfmon.test;

import com.bradato.platform.perfmon.JdbcDataStoreFactory;
import com.bradato.platform.perfmon.Launcher;
import com.bradato.platform.perfmon.MetricRegistry;
import com.bradato.platform.perfmon.MonitoringApiImpl;
import com.bradato.platform.perfmon.ServerConfig;
import com.bradato.platform.perfmon.db.DerbyDatabaseInitializer;
import com.bradato.platform.perfmon.polling.MetricPoller;
import com.bradato.test.EsbTestUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.transaction.support.TransactionTemplate;

public class MockServer extends MonitoringApiImpl {
  /**
   * "create=true" makes Derby create the database on first connection.
   */
  private final static String DB_IN_MEMORY = "jdbc:derby:memory:memorydb-%d;create=true";

  /**
   * A static counter that gives each instance its own database name: the first instance gets
   * memorydb-0 and the next gets memorydb-1.
   */
  private static int cnt = 0;
  private final String url;

  private MetricPoller poller;

  private JdbcTemplate jdbc = null;
  private BasicDataSource ds;
  private SingleConnectionDataSource noCommitDs;
  private final int maxDbConnections = 20;
  private String datadir;

  public MockServer() {
    this(String.format(DB_IN_MEMORY, cnt++));
  }

  public MockServer(final String url) {
    // datadir must be set before the next line, which places Derby's error log file inside it.
    setDataDir();
    System.setProperty("derby.stream.error.file", new File(datadir, "derby11.log").getAbsolutePath());
    this.url = url;
    // loads the embedded Derby driver
    @SuppressWarnings("unused")
    EmbeddedDriver driver = new EmbeddedDriver();
    super.setDatabaseInitializer(new DerbyDatabaseInitializer());
    super.setMaxDbConnections(maxDbConnections);
    this.setServerConfig(new ServerConfig());

    JdbcDataStoreFactory factory = new JdbcDataStoreFactory();
    factory.setServerConfig(this.getServerConfig());
    this.setDataStoreFactory(factory);

    MetricRegistry registry = new MetricRegistry();
    // The registry is given a null data directory.
    registry.setDataDirectory(null);
    this.setMetricRegistry(registry);
  }

  private void setDataDir() {
    try {
      datadir = EsbTestUtils.getTestOutputDirectory().getAbsolutePath();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void start() {
    ds = new BasicDataSource();
    ds.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
    ds.setUrl(this.url);
    ds.setUsername("sa");
    ds.setPassword("");
    // Capped at the same 20 connections given to the base class in the constructor.
    ds.setMaxTotal(maxDbConnections);

    jdbc = new JdbcTemplate(ds);
    super.setJdbc(jdbc);
    this.getDataStoreFactory().setJdbc(jdbc);

    // A second source on one connection with auto-commit off. Its work stays pending until an
    // explicit commit, which close() does.
    noCommitDs = new SingleConnectionDataSource();
    noCommitDs.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
    noCommitDs.setUrl(this.url);
    noCommitDs.setUsername("sa");
    noCommitDs.setPassword("");
    noCommitDs.setAutoCommit(false);

    final JdbcTemplate noCommitJdbc = new JdbcTemplate(noCommitDs);
    super.setNoCommitJdbc(noCommitJdbc);
    this.getDataStoreFactory().setNoCommitJdbc(noCommitJdbc);
    
    final TransactionTemplate tt = new TransactionTemplate();
    // Transactions run on the pooled source at read-uncommitted isolation.
    tt.setIsolationLevel(TransactionTemplate.ISOLATION_READ_UNCOMMITTED);
    tt.setTransactionManager(new DataSourceTransactionManager(ds));
    super.setTransactionTemplate(tt);
    this.getDataStoreFactory().setTransactionTemplate(tt);

    // Must come after the JDBC templates and the transaction template are set, since the base
    // class receives them only through the setters above.
    this.afterPropertiesSet();

    // The poller is built last, from the fully initialised server. Until then getPoller throws.
    poller = new MetricPoller(this);
    poller.afterPropertiesSet();
  }

  public MetricPoller getPoller() {
    if (poller == null) {
      throw new IllegalStateException("mock server not started");
    }
    return poller;
  }

  @Override
  public void close() {
    try {
      // Runs first. If it throws, the finally block still closes the data sources and stops Derby.
      super.close();

      if (poller != null) {
        try {
          poller.destroy();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    } finally {
      if (ds != null) {
        try {
          ds.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
      
      try {
        if (noCommitDs != null) {
          // Commits pending work on the single connection before closing it.
          noCommitDs.getConnection().commit();
          noCommitDs.getConnection().close();        
        }
      }
      catch (SQLException e) {
        // Ignore if the connection was already closed
        if(!e.getMessage().contains("Connection was closed")) {
          e.printStackTrace();
        }
      }
      
      // Called last, after both data sources are closed.
      Launcher.shutdownDerby();
    }
  }
  
  public JdbcTemplate getJdbc() {
    return jdbc;
  }

  @Override
  public JdbcDataStoreFactory getDataStoreFactory() {
    // The constructor installed a JdbcDataStoreFactory, which makes this cast hold.
    return (JdbcDataStoreFactory) super.getDataStoreFactory();
  }
}
