package com.vector.licensing.client.actions;

/**
 * Marker for client actions; adds nothing to Runnable.
 */
public interface IAction extends Runnable {}
