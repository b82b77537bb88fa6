/*
 * Receives a test-case name; MainService implements it to retune VolumeMonitor.
 */
package com.quarinor.speaker.productiontest;

interface TestCaseChangedListener {

    void onTestCaseChanged(String testCaseChanged);

}
