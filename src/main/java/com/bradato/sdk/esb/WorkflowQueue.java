package com.bradato.sdk.esb;

/**
 * The queue of workflow stages that a message is sent through.
 */
public class WorkflowQueue {
}
