// Stand-in for the vendor's MRZ engine (the native ocr-lib and opencv_java3 libraries behind
// PassportEngineLib), which can't be had: a Robolectric shadow that skips the library loads and
// reads no text, so every frame's detection finds nothing.
package com.eldetra.stubs.engines;

import com.dalbetix.app.engine.PassportEngineLib;
import com.eldetra.app.Models.PassInfoType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PassportEngineLib.class)
public class ShadowPassportEngineLib {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void initApi(String dicPath) {
    }

    @Implementation
    protected boolean detectPassInfo(String dicPath, long inputImg, long mrz, long passport, long face, PassInfoType passinfoType) {
        return false;
    }

    @Implementation
    protected void releaseApi() {
    }
}
