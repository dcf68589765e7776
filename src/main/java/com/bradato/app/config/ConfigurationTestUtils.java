package com.bradato.app.config;

import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.feature.ConfigurationModifierContainer;
import com.bradato.app.config.feature.FeatureLoader;
import com.bradato.commandline.PropertyInfo;

import java.beans.PropertyDescriptor;

import junit.framework.Assert;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Utilities for testing a {@link Configuration}.
 * 
 */
public class ConfigurationTestUtils {
  /**
   * Find an instance of the given class in the configuration, or null if none is found.  If name is not specified,
   * the first instance of the class encountered is returned.
   * @return config modifier
   */
  @SuppressWarnings("unchecked")
  public static <T extends ConfigurationModifier<?>> T getConfigurationModifier(Configuration cfg, Class<T> clazz, String name) {
    // A bean named "aieFeatureLoader" must exist in the configuration's application context, or
    // the lookup throws.
    FeatureLoader fl = (FeatureLoader)cfg.getApplicationContext().getBean("aieFeatureLoader");
    for (ConfigurationModifierContainer<?> cmc: fl.getFeatures()) {
      // Matches the exact class only, so subclasses of clazz are never returned.
      if (cmc.getModifier().getClass().equals(clazz)) {
        if (name != null) {
          // Feature order decides which match wins; a container with a null name throws here when
          // a name is given.
          if (cmc.getName().equals(name)) {
            return (T)cmc.getModifier();
          }
        } else {
          return (T)cmc.getModifier();
        }
      }
    }
    return null;
  }
  
  /**
   * Assert a property is required
   * 
   * @param bean the bean
   * @param prop the property
   */
  public static void assertRequiredProperty(Object bean, String prop) {
    // A failed assertion is an Error, not an Exception, so it passes through the catch below
    // unchanged.
    try {
      PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(bean, prop);
      PropertyInfo pinfo = new PropertyInfo(bean.getClass(), pd);
      Assert.assertTrue("[" + prop + "] should be a required property", pinfo.isRequired());
    } catch (Exception nsme) {
      nsme.printStackTrace();
      Assert.fail("Unable to test required property: " + prop);
    }
  }

}
