/*
 * Rewrites XML configuration files so connectors declared as old-style components move into a
 * connectors section, and their service and service-location entries are removed. run turns
 * startLocation into a File, and convert walks directories recursively, handing each file to
 * convertFile, which skips names not ending in ".xml". convertFile loads the input through a fresh
 * Configuration, then reparses each loaded file's raw XML and runs processXml once per connector
 * name. A file is written only if at least one connector changed its DOM, to its own path plus
 * outputFileSuffix. startLocation must be set before run is called.
 */
package com.bradato.connector;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationProcessor;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.modelutils.ConnectorElement;
import com.bradato.commandline.BradatoRunnable;
import com.bradato.platform.esb.exposedapi.ExposedApiManager;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URI;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.Test;

public class ConnectorConfigurationConverter implements BradatoRunnable {

    private final BradatoLogger log = BradatoLogger.getLogger(ConnectorConfigurationConverter.class);

    private String startLocation;

    /**
     * An empty suffix makes the output path equal the loaded file's path, so the source file
     * itself is overwritten.
     */
    private String outputFileSuffix = "";

    private boolean processImports = true;

    /**
     * Reads a path relative to the working directory and writes converted files beside it, each
     * named with ".out.xml" appended.
     */
    @Test
    public void runTest() throws BradatoException {
        ConnectorConfigurationConverter ccc = new ConnectorConfigurationConverter();
        ccc.setStartLocation("test/com/bradato/connector/ConnectorConverterTest.xml");
        ccc.setOutputFileSuffix(".out.xml");
        ccc.run();
    }

    /**
     * Expects two arguments, the start path and the output suffix; with fewer, args indexing
     * throws ArrayIndexOutOfBoundsException before any work starts.
     */
    public static void main(String[] args) throws BradatoException {
        ConnectorConfigurationConverter ccc = new ConnectorConfigurationConverter();
        ccc.setStartLocation(args[0]);
        ccc.setOutputFileSuffix(args[1]);
        ccc.run();
    }

    /**
     * Always returns 0 on completion; any conversion failure surfaces as the BradatoException
     * instead.
     */
    public int run() throws BradatoException {
        File f = new File(startLocation);
        convert(f);
        return 0;
    }

    /**
     * A path that is neither a file nor a directory, such as one that does not exist, is passed
     * over without any message.
     */
    public void convert(File input) throws BradatoException {
        if (input.isFile()) {
            convertFile(input);
        } else if (input.isDirectory()) {
            for (File f : input.listFiles()) {
                convert(f);
            }
        }
    }

    public void convertFile(File input) throws BradatoException {
        if (!input.getName().endsWith(".xml")) {
            log.info("Skipping %s", input.getAbsolutePath());
            return;
        }
        log.info("Processing %s", input.getAbsolutePath());

        // Each input file gets its own Configuration object, so connector names found while
        // loading one file are not carried into the next.
        Configuration cfg = new Configuration(this.getClass().getName());
        cfg.addBean("aieSourceConfiguration", cfg);
        cfg.addBean("aieRuntimeConfiguration", cfg);
        cfg.addBean("aieExposedApiManager", new ExposedApiManager());
        ConfigurationProcessor.initializeApplicationContext(cfg);
        cfg.setTopology(ConfigurationFactory.configureLocalOnly(false));

        // getLoadedFiles can list more than the input, so one input may cause several files to be
        // checked and written, each independently.
        ConfigurationFactory.configure(cfg, new URI[] {input.toURI() });
        for (URI cfgFile : cfg.getLoadedFiles()) {
            InputStream in = null;
            try {
                boolean madeChange = false;
                in = cfgFile.toURL().openStream();
                Document dom = XMLUtils.createDocument(in);
                // Every connector name in the whole configuration is tried on every loaded file;
                // processXml returns false where a file has no matching element, and |= keeps an
                // earlier true from being reset.
                for (String name : cfg.getConnectorNames()) {
                    madeChange |= processXml(cfg, dom, name);
                }
                if (madeChange) {
                    Comment comment = (Comment) dom.getRootElement().selectSingleNode("/bradato/comment()");
                    if (comment != null && comment.getText() != null && comment.getText().matches(".*Copyright \\d\\d\\d\\d Bradato Inc.*")) {
                        comment.setText(comment.getText().replaceAll("Copyright \\d\\d\\d\\d Bradato Inc", "Copyright 2015 Bradato Inc"));
                    }
                    FileWriter fw = null;
                    try {
                        // The suffix is appended to the full name, e.g. /cfg/a.xml with suffix
                        // ".out.xml" becomes /cfg/a.xml.out.xml.
                        File f = new File(new File(cfgFile).getAbsolutePath() + outputFileSuffix);
                        fw = new FileWriter(f);
                        XMLUtils.prettyPrint(fw, dom);
                        log.info("Wrote changes to %s", f.getAbsolutePath());
                    } finally {
                        IOUtils.close(fw);
                    }
                }
            } catch (Exception e) {
                // Any parse, I/O or conversion failure stops the whole loop, so loaded files later
                // in the list are not processed while files already written stay written.
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Trouble converting %s", cfgFile.toString());
            } finally {
                IOUtils.close(in);
            }
        }
    }

    /**
     * Runs three independent removals for one connector name and returns true if any of them
     * detached something from the DOM.
     */
    private boolean processXml(Configuration cfg, Document dom, String name) {
        log.info("Processing connector %s", name);
        boolean madeChange = false;
        // selectSingleNode removes only the first service with this name; if that leaves the
        // services element with no children, it is removed as well.
        Node serviceElem = dom.selectSingleNode("/bradato/services/service[@name='" + name + "']");
        if (serviceElem != null) {
            log.info("Detaching service declaration for %s ", name);
            Element parent = serviceElem.getParent();
            serviceElem.detach();
            if (parent.elements().isEmpty()) {
                parent.detach();
            }
            madeChange = true;
        }
        Node serviceLocationElem = dom.selectSingleNode("/bradato/topology/layout/service-location[@name='" + name + "']");
        if (serviceLocationElem != null) {
            log.info("Detaching service location for %s ", name);
            Element parent = serviceLocationElem.getParent();
            serviceLocationElem.detach();
            // Unlike the other two parents, the layout element is kept if it still has attributes
            // even when it has no child elements left.
            if (parent.elements().isEmpty() && parent.attributeCount() == 0) {
                parent.detach();
            }
            madeChange = true;
        }
        // The replacement connector element is not copied from this XML; it is regenerated from
        // the loaded Configuration through getConnector, so it reflects the parsed definition.
        Node oldComponentElem = dom.selectSingleNode("/bradato/components/component[@name='" + name + "']");
        if (oldComponentElem != null) {
            Element connectorsElem = (Element) dom.selectSingleNode("/bradato/connectors");
            if (connectorsElem == null) {
                // A connectors element is created at the end of the root when none exists yet, so
                // later connectors in the same file reuse it.
                connectorsElem = dom.getRootElement().addElement("connectors");
            }
            ConnectorDefinition def = cfg.getConnector(name);
            connectorsElem.add(ConnectorElement.getConfigurationAsElement(def, false));
            // The old component is detached only after its replacement is added, and an emptied
            // components element is dropped.
            Element parent = oldComponentElem.getParent();
            oldComponentElem.detach();
            if (parent.elements().isEmpty()) {
                parent.detach();
            }
            madeChange = true;
        }
        return madeChange;
    }

    /**
     * @return the outputFileSuffix
     */
    public String getOutputFileSuffix() {
        return outputFileSuffix;
    }

    /**
     * @param outputFileSuffix the outputFileSuffix to set
     */
    public void setOutputFileSuffix(String outputFileSuffix) {
        this.outputFileSuffix = outputFileSuffix;
    }

    /**
     * @return the startLocation
     */
    public String getStartLocation() {
        return startLocation;
    }

    /**
     * @param startLocation the startLocation to set
     */
    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * @return the processImports
     */
    public boolean isProcessImports() {
        return processImports;
    }

    /**
     * @param processImports the processImports to set
     */
    public void setProcessImports(boolean processImports) {
        this.processImports = processImports;
    }

}
