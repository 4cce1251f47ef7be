/*
 * Guice module whose configure, apart from logging, requests static injection for RequestFactory,
 * so that class's injectable static members are filled when the injector is created.
 */
package in.co.dradatro.app.core;

import com.google.inject.AbstractModule;

import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.util.LogUtil;

public class IoCModule extends AbstractModule {
    private static final String logTag = IoCModule.class.getSimpleName();

    @Override
    protected void configure() {
        LogUtil.d(logTag, "Configuring RoboGuice...");
        requestStaticInjection(RequestFactory.class);
    }

}
