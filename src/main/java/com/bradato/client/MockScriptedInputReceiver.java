package com.bradato.client;

import com.bradato.AssertUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import junit.framework.Assert;

/**
 * Scripted responses are used first in, first out, one per request; when none are left, a
 * default-class instance or an exception is returned.
 */
public class MockScriptedInputReceiver implements MockBradatoServer.MockInputReceiver{

   /**
    * Guarded by this monitor; every method that touches the list is synchronized.
    */
   private List<PlatformMessage> messages = new ArrayList<PlatformMessage>();
   private Class<? extends PlatformMessage> defaultClass = null;
   /**
    * Atomic so getMessageProcessed can read it without the lock.
    */
   private AtomicLong messagesProcessed = new AtomicLong();
   private String expectedClientId = null;

   /**
    * The constructor receives a list of response messages that will be returned in order of occurrence of the incoming
    * requests. The response messages are serialized and deserialized to verify that everything gets remoted appropriately.
    * 
    */
   public MockScriptedInputReceiver(PlatformMessage... msgs) {
      this.addResponses(msgs);

   }

   /**
    * Adds some responses to the list of available responses.
    */
   public synchronized void addResponses(PlatformMessage... msgs) {
      for(PlatformMessage msg : msgs) {
         this.messages.add(msg);
      }
   }

   public synchronized int getRemainingMessageCount() {
      return this.messages.size();
   }

   @Override
   public synchronized PlatformMessage handleMessage(PlatformMessage msg) throws BradatoException {
      msg = AssertUtils.assertSerializable(msg);

      // Counted before the client id check and the empty-script check, so requests that then fail
      // still count.
      this.messagesProcessed.getAndIncrement();

      if(this.expectedClientId != null) {
         // A mismatch throws an assertion error out of the mock to the sender's caller.
         Assert.assertEquals(this.expectedClientId, msg.getClientId());
      }

      // With the script empty and no default class, every further request throws; with a default
      // class, each request gets a new instance.
      if (this.messages.size() < 1) {
         if (defaultClass == null) {
            throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, "No more held messages");
         } // end of if
         else {
            return createDefaultResponse();
         }
      }

      // The response is removed before modifyResponse runs, so it is used up even if
      // modifyResponse throws.
      PlatformMessage response = this.modifyResponse(this.messages.remove(0), msg);

      // Null entries in the script are returned as null without the check.
      return response == null ? null : AssertUtils.assertSerializable(response);
   }

   /**
    * Template method that gives extending classes a chance to modify the response message before it's returned. The client PlatformMessage
    * is also provided so the response can be modified to echo values from the original request back to the client.
    *
    * @param response The response from the test script that's about to be sent back to the client.
    * @param msg The clients original request.
    */
   protected PlatformMessage modifyResponse(PlatformMessage response, PlatformMessage msg)
   {
      return response;
   }

   public long getMessageProcessed() {
      return this.messagesProcessed.get();
   }

   public Class<? extends PlatformMessage> getDefaultClass()
   {
      return defaultClass;
   } // End of getDefaultClass

   public void setDefaultClass(Class<? extends PlatformMessage> defaultClass)
   {
      this.defaultClass = defaultClass;
   } // End of setDefaultClass

   protected PlatformMessage createDefaultResponse() throws BradatoException
   {
      try
      {
         // defaultClass needs an accessible no-arg constructor; any failure, including a null
         // class, is wrapped.
         return AssertUtils.assertSerializable(defaultClass.newInstance());
      } catch (Exception e)
      {
         throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "unable to create default response");
      }
   } // End of createDefaultResponse

   public String getExpectedClientId()
   {
      return expectedClientId;
   } // End of getExpectedClientId

   public void setExpectedClientId(String expectedClientId)
   {
      this.expectedClientId = expectedClientId;
   } // End of setExpectedClientId
}
