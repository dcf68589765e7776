/*
 * Implements ConfigurationApi with in-memory and fixed answers. Spring beans live in one static
 * map keyed by bean name. Every instance shares that map, and an after-hook registered with
 * CleanupHooksRule when the class loads empties it. Connector calls go to the
 * ConnectorDefinitionStore fetched from ServiceFactory on each call, and a checked
 * BradatoException is rewrapped as RuntimeException where the signature declares none. The other
 * methods keep no state and return constants, empty collections, null or false.
 */
package com.bradato.admin.api;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.api.model.DynamicSpringBean;
import com.bradato.app.config.Component;
import com.bradato.app.config.License;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.util.BaseTypesList;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings("serial")
@SharedClient
public final class MockConfigurationApi implements ConfigurationApi {
	
	/**
	 * Static, so a bean added through one instance is visible through every other.
	 */
	private static final Map<String, DynamicSpringBean> beans;
	static {
		// The hook body reads beans only when it runs, so registering it before the field is
		// assigned below works. It clears the map instead of replacing it, so maps already
		// returned by getBeans stay the live one.
		CleanupHooksRule.registerAfterHook(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				MockConfigurationApi.beans.clear();
				return null;
			}
		});
		beans = new HashMap<String, DynamicSpringBean>();
	}
	
	/**
	 * Returns the static map itself, not a copy, so a caller's changes show in later lookups.
	 */
	public Map<String, DynamicSpringBean> getBeans() {
		return beans;
	}
	/**
	 * A bean whose name is already present replaces the earlier entry, and the result is always
	 * true.
	 */
	public boolean addSpringBean(DynamicSpringBean dbean) throws BradatoException {
		beans.put(dbean.getName(), dbean);
		return true;
	}

	/**
	 * The type argument is not consulted. Every stored name comes back in HashMap iteration order,
	 * or an empty array when nothing is stored.
	 */
	public String[] getSpringBeanNames(String type) throws BradatoException {
		return beans.keySet().toArray(new String[0]);
	}

	public DynamicSpringBean getSpringBean(String name) throws BradatoException {
		return beans.get(name);
	}

	public void removeSpringBean(String name) throws BradatoException {
		beans.remove(name);
	}

	public String getLocalNodeName() {
		return "local";
	}

	public int getLocalBaseport() {
		return 0;
	}

	public BaseTypesMap<String,String> getLocalExposedApis() {
		return new BaseTypesMap<String,String>();
	}

	public License getLicense() {
		return null;
	}

	@Override
	public BaseTypesList<String> getSchemas() {
		return null;
	}

	public Schema getSchema(String schemaName) {
		return null;
	}

	public boolean isFaultTolerant() {
		return false;
	}

	public String getApplicationName() {
		return "AIE";
	}

	public int getDefaultNumIngestInstances() {
		return 1;
	}

	public int getDefaultNumQueryInstances() {
		return 1;
	}

	public long getDefaultMessageQueueSize() {
		return 1;
	}

	public List<String> getOriginalConfigFiles() {
		return new ArrayList<String>();
	}

	public List<String> getOriginalSpringConfigFiles() {
		return new ArrayList<String>();
	}

	public List<String> getComponentDefinitionUsage(String name) {
		return null;
	}

	public List<String> getComponentDefinitionNames() {
		return null;
	}

	public void addComponentDefinition(Component comp) throws BradatoException {
	}

	public Component getComponentDefinition(String name)
			throws BradatoException {
		return null;
	}

	public Component getRuntimeComponentDefinition(String name)
			throws BradatoException {
		return null;
	}

	public boolean updateComponentDefinition(Component def)
			throws BradatoException {
		return false;
	}

	public Component removeComponentDefinition(String name)
			throws BradatoException {
		return null;
	}

	public List<String> getWorkflowNames() {
		return null;
	}

	public List<String> getRuntimeWorkflowNames() {
		return null;
	}

	public void addWorkflow(Workflow workflow, String nodeset,
			String distributionSchemeName) throws BradatoException {
		
	}

	public Workflow getWorkflow(String name) {
		return null;
	}

	public Workflow getRuntimeWorkflow(String name) {
		return null;
	}

	public boolean updateWorkflow(Workflow wf) throws BradatoException {
		return false;
	}

	public Workflow removeWorkflow(String name) throws BradatoException {
		return null;
	}

	public boolean isServiceOnNode(Node node, String serviceName) {
		return false;
	}

	public boolean isWorkflowOnNode(Node node, String workflowName) {
		return false;
	}

	public Node getCurrentNode() {
		return null;
	}

	public Topology getTopology() {
		return null;
	}

	/**
	 * A null nodeset keeps whatever nodeset the definition already carries; any other value
	 * overwrites it before the definition goes to the store.
	 */
	public void add(ConnectorDefinition def, String nodeset)
			throws BradatoException {
		if (nodeset != null) {
			def.setNodeset(nodeset);
		}
		connectors().add(def);
	}
	
	/**
	 * Looked up on every call rather than cached, so whichever store ServiceFactory holds at that
	 * moment is used. A lookup failure surfaces as a RuntimeException wrapping the
	 * BradatoException.
	 */
	protected ConnectorDefinitionStore connectors() {
		try {
			return ServiceFactory.getService(ConnectorDefinitionStore.class);
		} catch (BradatoException e) {
			throw new RuntimeException(e);
		}
	}

	public ConnectorDefinition getConnector(String connectorName) {
		try {
			return connectors().getConnector(connectorName);
		} catch (BradatoException e) {
			//yes, we shouldn't do this normally, but this is just a mock tool
			throw new RuntimeException(e);
		}
	}

	/**
	 * There is no separate runtime view, so this returns exactly what getConnector returns.
	 */
	public ConnectorDefinition getConnectorRuntimeConfiguration(
			String connectorName) {
		return getConnector(connectorName);
	}

	public void removeConnectorsByNameSpaceID(String nameSpaceID) {
		//do nothing currently
	}

	/**
	 * Gives one entry per input name, in input order, each being what removeConnector returned for
	 * that name. A null list throws NullPointerException at size().
	 */
	public List<ConnectorDefinition> removeConnectors(List<String> connectorNames)
			throws BradatoException {
		List<ConnectorDefinition> result = new ArrayList<ConnectorDefinition>(connectorNames.size());
		for (final String connectorName : connectorNames) {
			result.add(removeConnector(connectorName));
		}
		return result;
	}

	public ConnectorDefinition removeConnector(String connectorName)
			throws BradatoException {
		// Read before the removal so the removed definition can still be returned.
		ConnectorDefinition con = getConnector(connectorName);
		connectors().remove(connectorName);
		return con;
	}

	/**
	 * Passes a null nodeset so add keeps the definition's own nodeset. The result is true whenever
	 * no exception escapes from add.
	 */
	public boolean update(ConnectorDefinition def) throws BradatoException {
		add(def, null);
		return true;
	}

	public List<String> getConnectorNames() {
		try {
			List<String> names = new ArrayList<String>();
			// Copies whatever iterable the store returns into a fresh ArrayList, so the caller
			// always gets a List.
			for (String name : connectors().getConnectorNames()) {
				names.add(name);
			}
			return names;
		} catch (BradatoException e) {
			//shouldn't normally do this
			throw new RuntimeException(e);
		}
	}

	public List<String> getActivatedModuleNames() {
		return null;
	}

	public List<String> getDistributionSchemeNames() {
		return null;
	}

	public List<String> getConfigurableComponentClassNames() {
		return null;
	}

	public List<String> getConfigurableConnectorClassNames() {
		return null;
	}

	public String getDynamicConfigFile() throws BradatoException {
		return null;
	}

	public WorkflowLocation getDefaultedWorkflowLocation(String workflowName) {
		return null;
	}

	public WorkflowLocation removeWorkflowLocation(String workflowName) {
		return null;
	}

	public void updateWorkflowLocation(WorkflowLocation workflowLocation) {
	}

	public ConnectorLocation getDefaultedConnectorLocation(String connectorName) {
		return null;
	}

	public boolean isUseSSL() {
		return false;
	}

	public long getLastUpdate() throws BradatoException {
		return 0;
	}

}
