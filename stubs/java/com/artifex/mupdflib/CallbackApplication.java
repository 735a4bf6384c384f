/*
 * Stand-in for the PDF library's callback holder: the app sets the callback that receives the
 * viewer's screen names.
 */
package com.artifex.mupdflib;

public class CallbackApplication {

    public interface MuPDFCallbackInterface {
        void callbackMethod(String screenName);
    }

    public static class MuPDFCallbackClass {
        public static MuPDFCallbackInterface callback;
    }
}
