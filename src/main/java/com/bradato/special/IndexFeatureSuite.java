/*
 * Groups twelve test classes into one JUnit suite, which the Suite runner executes in the listed
 * order. The @BeforeClass hook runs once before any member class starts, so every member test runs
 * against the environment that this single setup leaves in place.
 */
package com.bradato.special;

import com.bradato.TestUtils;
import com.bradato.app.DistFacetFinderTest;
import com.bradato.app.config.SingleNode3WayPartitionTest;
import com.bradato.integration.app.adminui.AdminUITest;
import com.bradato.lucene.multinode.CollapseTest;
import com.bradato.lucene.multinode.SortingTest;
import com.bradato.lucene.sync.RealTimeFieldTest;
import com.bradato.lucene.sync.ReplicateTest;
import com.bradato.platform.engine.BasicIndexingTest;
import com.bradato.platform.engine.BasicReplicationTest;
import com.bradato.platform.engine.config.IndexFeatureTest;
import com.bradato.platform.engine.content.FieldValueContentRouterTest;
import com.bradato.platform.service.QueryAutoWarmServiceTest;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses(value = {RealTimeFieldTest.class,
        DistFacetFinderTest.class,
        SortingTest.class,
        AdminUITest.class,
        IndexFeatureTest.class,
        QueryAutoWarmServiceTest.class,
        FieldValueContentRouterTest.class,
        CollapseTest.class,
        BasicReplicationTest.class,
        ReplicateTest.class,
        SingleNode3WayPartitionTest.class,
        BasicIndexingTest.class
})
public class IndexFeatureSuite {

    @BeforeClass
    public static void init() {
        // Runs only once for the whole suite, not once per member class, so a member that needs
        // different settings has to apply them itself.
        TestUtils.initializeEnvironment();
    }
}
