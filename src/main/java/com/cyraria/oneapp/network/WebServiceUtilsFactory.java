/*
 * Builds WebServiceUtils clients through reflection. It holds one public RedRoseApp-taking
 * constructor for an HTTP class and one for a P2P class. The static block registers
 * HttpWebServiceUtils and P2PClientWebServiceUtils as the defaults, and registerImplementor can
 * swap either of them.
 */
package com.cyraria.oneapp.network;

import com.cyraria.oneapp.RedRoseApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class WebServiceUtilsFactory {
    private static Constructor<? extends WebServiceUtils> httpImplementorConstructor;
    private static Constructor<? extends WebServiceUtils> p2pImplementorConstructor;

    static {
        registerImplementor( HttpWebServiceUtils.class, P2PClientWebServiceUtils.class );
    }

    /**
     * getConstructor finds only public constructors, so a class without a public RedRoseApp
     * constructor fails with a RuntimeException. If the HTTP lookup fails, the P2P field keeps its
     * previous value.
     */
    public static void registerImplementor( Class<? extends WebServiceUtils> httpImplClass,
                                            Class<? extends P2PClientWebServiceUtils> p2pImplClass) {
        try {
            httpImplementorConstructor = httpImplClass.getConstructor( RedRoseApp.class );
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        try {
            p2pImplementorConstructor = p2pImplClass.getConstructor( RedRoseApp.class );
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public static WebServiceUtils createInstance(RedRoseApp app, boolean usingP2P) {
        try {
            if( usingP2P )
                return p2pImplementorConstructor.newInstance(app);
            else
                return httpImplementorConstructor.newInstance(app);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // An exception thrown inside the implementation's constructor arrives here wrapped in
            // InvocationTargetException and is rethrown wrapped again.
            throw new RuntimeException(e);
        }
    }
}
