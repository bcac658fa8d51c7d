/*
 * Robolectric JUnit test that checks one pinyin conversion and then sorts a mixed list of Chinese
 * and Latin names by their converted keys, compared without regard to case.
 */
package com.elvarix.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MedicineActivity sorts medicine names by their pinyin keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Chinese2PinyinUtilTest {

    @Test
    public void medicineNamesSortByPinyin() {
        // Declared final so that the anonymous Comparator below can use it.
        final Chinese2PinyinUtil util = Chinese2PinyinUtil.getInstance();
        // The expected key puts one space between syllables and has no tone marks.
        assertEquals("er jia shuang gua", util.convertAll("二甲双胍"));

        List<String> names = Arrays.asList("格列美脲", "胰岛素", "阿卡波糖", "Metformin", "二甲双胍");
        names.sort(new Comparator<String>() {
            @Override
            public int compare(String l, String r) {
                // Both names are converted again on every comparison. Because compareToIgnoreCase
                // ignores case, the capital M of Metformin has no effect on where it falls.
                return util.convertAll(l).compareToIgnoreCase(util.convertAll(r));
            }
        });
        // The expected order follows the first letters a, e, g, m and y of the keys, so the Latin
        // name lands between 格列美脲 and 胰岛素.
        assertEquals(Arrays.asList("阿卡波糖", "二甲双胍", "格列美脲", "Metformin", "胰岛素"), names);
    }
}
