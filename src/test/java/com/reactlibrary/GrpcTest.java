package com.reactlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reacthost.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class GrpcTest {

    @Test
    public void sampleMethodCallsBackWithBothArguments() {
        Object[] answer = new Object[1];
        new GrpcModule(new ReactHost().context).sampleMethod("hello", 7, args -> answer[0] = args[0]);

        assertEquals("Received numberArgument: 7 stringArgument: hello", answer[0]);
    }
}
