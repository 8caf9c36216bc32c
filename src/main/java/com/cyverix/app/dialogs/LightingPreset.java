/*
 * Holds one named set of lighting values (contrast, exposure, sharpness and a metering code),
 * which the lighting tab lists in its combo box and copies into its controls. The fields are
 * package-visible and mutable, and the tab rewrites them in place for its "New" preset.
 */
package com.cyverix.app.dialogs;

public class LightingPreset {
    String _title;
    int _contrastVal;
    int _exposureVal;
    int _sharpnessVal;
    String _meterVal;

    LightingPreset(String title, int contrastVal, int exposureVal, int sharpnessVal, String meterVal) {
		_title = title;
		_contrastVal = contrastVal;
		_exposureVal = exposureVal;
		_sharpnessVal = sharpnessVal;
		_meterVal = meterVal;
	}
    
    @Override
    public String toString(){
		return _title;
	}

    /**
     * Only compares the selectable values - so ignores title
     */
	public boolean valuesAreEqual(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LightingPreset other = (LightingPreset) obj;
		if (_contrastVal != other._contrastVal)
			return false;
		if (_exposureVal != other._exposureVal)
			return false;
		// Null-safe: two null meter codes count as equal.
		if (_meterVal == null) {
			if (other._meterVal != null)
				return false;
		} else if (!_meterVal.equals(other._meterVal))
			return false;
		if (_sharpnessVal != other._sharpnessVal)
			return false;
		return true;
	}
    
    
}
