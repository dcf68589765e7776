/*
 * Runs the three client test classes as one smoke suite against a single running Bradato instance.
 * Before the suite it starts the instance with the default configuration plus an extra schema, and
 * after the suite it shuts it down and resets the environment, in the reverse order of startup.
 */
package com.bradato.client;

import com.bradato.TestUtils;
import com.bradato.app.Bradato;
import com.bradato.app.config.Configuration;
import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.junit.runners.TestCategories;
import com.bradato.junit.runners.TestCategory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.schema.Schema;
import com.bradato.special.client.BradatoSearchClientTest;
import com.bradato.special.client.ContentStoreClientTest;
import com.bradato.special.client.SimpleClientTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
   BradatoSearchClientTest.class,
   ContentStoreClientTest.class,
   SimpleClientTest.class   
})
@TestCategories({TestCategory.SMOKE})
public class ClientApiTestSuite {

   static {
      // Runs when the class is first initialized, which is before the @BeforeClass method.
      TestUtils.initializeEnvironment();
   }
   
   @BeforeClass
   public static void startAIE() throws BradatoException {
      CleanupHooksRule.startingSuite();
      TestUtils.initializeEnvironment();
      Configuration cfg = TestUtils.getDefaultConfiguration();
      // A second schema whose default search field is "foo", added next to the default
      // configuration's schemas.
      Schema s = new Schema("otherSchema");
      s.addField("foo");
      s.setDefaultSearchField("foo");
      cfg.addSchema(s);
      Bradato.getInstance().start(cfg, true);
   }


   @AfterClass
   public static void shutdownAIE() throws Exception {
      // Shuts the instance down before resetting test state and ending cleanup hooks.
      Bradato.getInstance().shutdown();
      TestUtils.resetAll();
      CleanupHooksRule.endingSuite();
   }

}
