/*
 * Checks that KbConfig turns its parameters into comma-separated key=value text, and that setting
 * capKey a second time replaces the value while the key keeps its first position.
 */
package com.velvalia.hcicloudsdk.common.kb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KbConfigTest {

    @Test
    public void parametersBecomeConfigText() {
        KbConfig config = new KbConfig();
        config.addParam(KbConfig.SessionConfig.PARAM_KEY_CAP_KEY, "kb.cloud.pinyin");
        config.addParam(KbConfig.InputConfig.PARAM_KEY_KEYBOARD, "9");
        config.addParam(KbConfig.SessionConfig.PARAM_KEY_CAP_KEY, "kb.local.pinyin");
        assertEquals("capKey=kb.local.pinyin,keyboard=9", config.getStringConfig());
    }
}
