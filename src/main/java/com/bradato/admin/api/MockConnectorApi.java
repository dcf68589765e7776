/*
 * Implements ConnectorApi by forwarding each connector call to one MultinodeConnectorApiBean,
 * which is built lazily over a ConnectorApiBean configured from TestUtils.getConfiguration(). Both
 * beans sit in static fields, so every instance shares them. The static reset shuts down and
 * destroys the beans and clears the fields, so the next call builds fresh ones. reset runs from
 * the constructor and from a CleanupHooksRule after-hook, and lifecycle changes lock on the class
 * object.
 */
package com.bradato.admin.api;

import com.bradato.TestUtils;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.beans.ConnectorApiBean;
import com.bradato.admin.beans.connector.ConnectorValidationEngine;
import com.bradato.admin.beans.connector.MultinodeConnectorApiBean;
import com.bradato.app.config.classloader.AddOnLibraryClassFactory;
import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesList;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.TestingConfigServer;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@SuppressWarnings("serial")
@SharedClient
public final class MockConnectorApi implements ConnectorApi, PlatformComponent.SupportsSafeShutdown, Closeable {

	static {
		CleanupHooksRule.registerAfterHook(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				MockConnectorApi.reset();
				return null;
			}
		});
	}
	
	/**
	 * Volatile so the unlocked read in getApi sees a fully built bean. connectorBean is written
	 * only under the class lock, before connectorApi is published.
	 */
	private static volatile MultinodeConnectorApiBean connectorApi;
	private static ConnectorApiBean connectorBean;
	/**
	 * Double-checked locking: the fast path reads the volatile field once into a local. On null it
	 * checks again under the class lock, so concurrent first callers build only one pair. Each
	 * bean is configured before its afterAieStarted, and connectorApi is assigned last so no
	 * thread sees a partly built api.
	 */
	private static MultinodeConnectorApiBean getApi() throws BradatoException {
		MultinodeConnectorApiBean api = connectorApi;
		if (api == null) {
			synchronized (MockConnectorApi.class) {
				api = connectorApi;
				if (api == null) {
					connectorBean = new ConnectorApiBean();
					connectorBean.updateRuntimeConfiguration(TestUtils.getConfiguration());
					connectorBean.setValidationEngine(new ConnectorValidationEngine());
					connectorBean.setAddOnLibraryClassFactory(new AddOnLibraryClassFactory());
					connectorBean.afterAieStarted();
					api = new MultinodeConnectorApiBean();
					api.setConnectorApiBean(connectorBean);
					api.setValidationEngine(new ConnectorValidationEngine());
					api.afterAieStarted();
					connectorApi = api;
				}
			}
		}
		return api;
	}
	
	public MockConnectorApi() throws BradatoException {
		//initialize the testing config server before resetting
		TestingConfigServer.instance();
		// The fields are static, so this discards beans built earlier by any instance.
		reset();
	}
	
	
	/**
	 * shutdownSafely runs before destroy. Both fields are nulled even when no bean existed, so the
	 * next getApi rebuilds from scratch.
	 */
	public static void reset() throws BradatoException {
		synchronized (MockConnectorApi.class) {
			if (connectorBean != null) {
				connectorBean.shutdownSafely();
				connectorBean.destroy();
			}
			connectorBean = null;
			connectorApi = null;
		}
	}

	/**
	 * Only the inner ConnectorApiBean is shut down, and only if one has been built.
	 */
	public void shutdownSafely() {
		synchronized (MockConnectorApi.class) {
			if (connectorBean != null) {
				connectorBean.shutdownSafely();
			}
		}
	}

	public void update(ConnectorDefinition connector) throws BradatoException {
		// Each forwarding method goes through getApi, so the first call after a reset pays for
		// building both beans.
		getApi().update(connector);
	}

	public void stop(final String connectorName, final long shutdownWaitTimeout) throws BradatoException {
		getApi().stop(connectorName, shutdownWaitTimeout);
	}

	public void stop(String connectorName) throws BradatoException {
		getApi().stop(connectorName);
	}

	@Override
	public UUID start(String connectorName) throws BradatoException {
		return getApi().start(connectorName);
	}

	public void resume(String connectorName) throws BradatoException {
		getApi().resume(connectorName);
	}

	public void remove(String connectorName) throws BradatoException {
		getApi().remove(connectorName);
	}

	public void removeByNamespaceID(String namespaceID) throws BradatoException {
		getApi().removeByNamespaceID(namespaceID);
	}

	public void remove(List<String> connectorNames) throws BradatoException {
		getApi().remove(connectorNames);
	}

	public void pause(String connectorName) throws BradatoException {
		getApi().pause(connectorName);
	}

	/**
	 * Instance overload that resets one connector by name; it does not touch the static beans the
	 * way reset() does.
	 */
	public void reset(String connectorName) throws BradatoException {
		getApi().reset(connectorName);
	}

	public ConnectorExecutionRecord getExecutionInfo(String connectorName) throws BradatoException {
		return getApi().getExecutionInfo(connectorName);
	}

	public List<String> getNames() throws BradatoException {
		return getApi().getNames();
	}

	public BaseTypesList<String> getLabels() throws BradatoException {
		return getApi().getLabels();
	}

	public ConnectorDefinition getDefinition(String connector)
			throws BradatoException {
		return getApi().getDefinition(connector);
	}

	/**
	 * Rewraps getApi's BradatoException as RuntimeException because this signature declares no
	 * checked exception; waitForCompletion does the same.
	 */
	public List<String> getConfigurableClassNames() {
		try {
			return getApi().getConfigurableClassNames();
		} catch (BradatoException e) {
			throw new RuntimeException(e);
		}
	}

	public List<IngestDocument> debugConnector(String connectorName, int numDocs)
			throws BradatoException {
		return getApi().debugConnector(connectorName, numDocs);
	}

	public List<IngestDocument> getDocuments(String connectorName, int numDocs,
			BaseTypesMap<String, Object> runtimeConfig) throws BradatoException {
		return getApi().getDocuments(connectorName, numDocs, runtimeConfig);
	}

	public void add(ConnectorDefinition connector, String nodeset)
			throws BradatoException {
		getApi().add(connector, nodeset);
	}

	public List<IngestDocument> debugDefinition(ConnectorDefinition def,
			int numDocs) throws BradatoException {
		return getApi().debugDefinition(def, numDocs);
	}

	@Override
	public boolean waitForCompletion(UUID clientId, long timeout) {
		try {
			return getApi().waitForCompletion(clientId, timeout);
		} catch (BradatoException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() throws IOException {
		// shutdownSafely takes the same class lock again, which Java monitors allow because they
		// are reentrant.
		synchronized (MockConnectorApi.class) {
			if (connectorBean != null) {
				shutdownSafely();
				connectorBean.destroy();
			}
		}
	}
	
	

}
