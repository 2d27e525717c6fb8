package cn.cyvedor.lgis.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * Tests UuidUtil. A UUID derived from a string is equal for equal input, differs for different
 * input and is a version 3 name-based UUID. The hyphen-free form has 32 characters, and random()
 * without input differs on each call.
 */
class UuidUtilTest {

    @Test
    void theSameValueGivesTheSameUuid() {
        assertThat(UuidUtil.random("road")).isEqualTo(UuidUtil.random("road")).isNotEqualTo(UuidUtil.random("river"));
        assertThat(UuidUtil.fromString(UuidUtil.random("road")).version()).isEqualTo(3);
        assertThat(UuidUtil.randomWithoutStrike("road")).hasSize(32).doesNotContain("-");
        assertThat(UuidUtil.replaceStrikeByTargetChar("_", "road")).isEqualTo(UuidUtil.random("road").replace("-", "_"));
        assertThat(UuidUtil.random()).isNotEqualTo(UuidUtil.random());
    }
}
