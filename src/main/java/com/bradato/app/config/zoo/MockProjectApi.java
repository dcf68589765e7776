/*
 * Stub ProjectApi for tests that keeps no state. Only getProjectName and getAbsolutePath return
 * values: the fixed name "test" and the path unchanged. close, lock, unlock and the two
 * directory-path setters do nothing. Every other method throws UnsupportedOperationException, so
 * code under test can touch only those seven members. Anything that reads configuration files,
 * checksums, environments or directory paths fails at once.
 */
package com.bradato.app.config.zoo;

import com.bradato.app.config.zookeeper.ProjectApi;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.sdk.BradatoException;

import java.io.IOException;
import java.util.List;

public class MockProjectApi implements ProjectApi {

  @Override
  public void putConfigurationFile(String fileName, String value, boolean isTemplate)
      throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public String getConfigurationFile(String path) throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public List<String> listTopLevelConfigurationFiles() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void deleteProjectConfiguration() {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public boolean isContainsDynamicChanges() {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Nothing to release, so a try-with-resources block around this stub closes without error.
   */
  @Override
  public void close() throws IOException {
  }

  /**
   * Does nothing and never invokes the listener, so a caller waiting for lock events receives
   * none.
   */
  @Override
  public void lock(BreakableLockListener listener) {
  }

  @Override
  public void unlock() {
  }

  /**
   * Fixed value whatever the caller's project, so tests comparing project names must expect
   * "test".
   */
  @Override
  public String getProjectName() {
    return "test";
  }

  @Override
  public boolean exists() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void putHomeDirectoryPath(String path) {
  }

  @Override
  public void putProjectDirectoryPath(String path) {
  }

  @Override
  public String getHomeDirectoryPath() {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public String getProjectDirectoryPath() {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public List<String> listAllConfigurationFiles() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void updateConfigurationFile(String path, String value, boolean isTemplate)
      throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Unlike lock and unlock, breaking the lock is not stubbed and throws.
   */
  @Override
  public void breakLock() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void deleteProject() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public long getLastUpdate() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public Long getDynamicXmlChecksum() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public String getFileChecksumData(String filename) throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void setFileChecksumData(String filename, String contents) throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void saveEnvironment(String environment) throws BradatoException {
    throw  new UnsupportedOperationException("not implemented");
  }

  @Override
  public String getSavedEnvironment() throws BradatoException {
    throw  new UnsupportedOperationException("not implemented");
  }

  /**
   * Identity mapping: "conf/a.xml" comes back as "conf/a.xml", with no root directory prepended.
   */
  @Override
  public String getAbsolutePath(String path) {
    return path;
  }

  @Override
  public void clearDynamicChanges() throws BradatoException {
    throw new UnsupportedOperationException("not implemented");
  }
}
