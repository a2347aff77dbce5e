package com.fenrovel.contract.tools.comparePRO.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class MinerUTextNormalizerTest {

    @Test
    void dropsEmphasisMarkersAndEscapeBackslashesButKeepsEscapedMarkers() {
        assertThat(MinerUTextNormalizer.normalizeProviderText("**bold** __*under*__ **_both_**"))
            .isEqualTo("bold under both");
        assertThat(MinerUTextNormalizer.normalizeProviderText("\\**kept** a\\_b c\\\\d"))
            .isEqualTo("**kept** a_b c\\\\d");
        assertThat(MinerUTextNormalizer.normalizeProviderText(null)).isNull();
        assertThat(MinerUTextNormalizer.normalizeProviderText("")).isEmpty();
    }
}
