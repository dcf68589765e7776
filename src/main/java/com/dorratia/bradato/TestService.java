/*
 * Answers every message with a string message holding the loader description of a TestObject built
 * by class name; the incoming message's content is never read.
 */
package com.dorratia.bradato;

import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.sdk.server.component.MessageHandlingWorkflowStage;

public class TestService implements MessageHandlingWorkflowStage
{
    @Override
    public PlatformMessage processMessage(PlatformMessage message) throws BradatoException
    {
        // Instantiated by class name so the platform's class loading is used
        TestObject foo = (TestObject)ReflectionUtils.newInstance(TestObject.class.getName());
        // A new instance is built for each message rather than kept in a field.
        return new StringMessage(foo.toString());
    }
}
