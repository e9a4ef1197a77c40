/*
 * An expandable list of the VFR section types that only sets section_types before the inherited
 * onResume loads them.
 */
package cz.obmerio.iaip.fragments;

import android.os.Bundle;

public class FragmentSectionVFR extends FragmentList {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.section_types = SECTIONS_VFR;
    }
}
