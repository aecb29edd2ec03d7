/*
 * Hands out a new, stateless SendResultService on each call.
 */
package com.enterprise.alcosystems.service;

public final class ServiceFactory {

    private ServiceFactory() {
        //Factory class, no instances
    }

    public static SendResultService getSendResultService() {
        return new SendResultService();
    }
}
