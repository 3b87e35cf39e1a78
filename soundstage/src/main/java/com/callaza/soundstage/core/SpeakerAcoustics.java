/*
 * Maps each speaker block kind to fixed crossover and driver parameters, which audio code reads
 * through the getters. Each constant pairs a filter type and cutoff in Hz with a radiation
 * pattern, directivity and beam angle. It also carries an aperture radius, computed once from
 * SpeakerGeometry when the enum loads, plus driver resonance, Q and excursion reference.
 * forBlockPath turns a block path string into one of these constants by substring, falling back to
 * MAIN.
 */
package com.callaza.soundstage.core;

/**
 * Crossover filtering and acoustic parameters per speaker block path.
 */
public enum SpeakerAcoustics {
	/**
	 * Aperture here: 13.5 px / 16 = 0.84375 blocks, times 0.39 gives about 0.329 m, and one driver
	 * leaves it unscaled.
	 */
	SUBWOOFER(
			com.callaza.soundstage.core.AudioDSP.FilterType.LOW_PASS,
			100f,
			Dispersion.OMNIDIRECTIONAL,
			1.0f,
			45f,
			SpeakerGeometry.apertureRadiusMetres(SpeakerGeometry.SUBWOOFER_WOOFER_WIDTH_PX, SpeakerGeometry.SUBWOOFER_WOOFER_COUNT),
			30.0,
			0.5,
			0.45
	),
	SATELLITE(
			com.callaza.soundstage.core.AudioDSP.FilterType.HIGH_PASS,
			150f,
			Dispersion.CARDIOID,
			1.0f,
			45f,
			SpeakerGeometry.apertureRadiusMetres(SpeakerGeometry.SATELLITE_WOOFER_WIDTH_PX, SpeakerGeometry.SATELLITE_WOOFER_COUNT),
			120.0,
			0.65,
			0.3
	),
	/**
	 * Two drivers scale the radius by sqrt(2), so 4.5 / 16 × 0.39 ≈ 0.110 m becomes about 0.155 m.
	 */
	CENTER(
			com.callaza.soundstage.core.AudioDSP.FilterType.HIGH_PASS,
			100f,
			Dispersion.CARDIOID,
			1.0f,
			45f,
			SpeakerGeometry.apertureRadiusMetres(SpeakerGeometry.CENTER_WOOFER_WIDTH_PX, SpeakerGeometry.CENTER_WOOFER_COUNT),
			90.0,
			0.6,
			0.35
	),
	PARTY_BOX(
			com.callaza.soundstage.core.AudioDSP.FilterType.NONE,
			1000f,
			Dispersion.OMNIDIRECTIONAL,
			1.0f,
			45f,
			SpeakerGeometry.apertureRadiusMetres(SpeakerGeometry.PARTY_BOX_WOOFER_WIDTH_PX, SpeakerGeometry.PARTY_BOX_WOOFER_COUNT),
			55.0,
			0.6,
			0.35
	),
	/**
	 * MAIN is also what forBlockPath returns for any unrecognised path, so changing these values
	 * changes unmatched blocks too.
	 */
	MAIN(
			com.callaza.soundstage.core.AudioDSP.FilterType.HIGH_PASS,
			80f,
			Dispersion.CARDIOID,
			1.0f,
			45f,
			SpeakerGeometry.apertureRadiusMetres(SpeakerGeometry.MAIN_WOOFER_WIDTH_PX, SpeakerGeometry.MAIN_WOOFER_COUNT),
			65.0,
			0.55,
			0.7
	);

	private final com.callaza.soundstage.core.AudioDSP.FilterType filterType;
	private final float filterFrequency;
	private final Dispersion dispersion;
	private final float directivity;
	private final float beamAngle;
	private final double apertureRadiusMetres;
	private final double driverResonanceHz;
	private final double driverQ;
	private final double fullTravelReference;

	/** Radiation pattern of a speaker. */
	public enum Dispersion { OMNIDIRECTIONAL, CARDIOID, BIDIRECTIONAL, CONE }

	/**
	 * The aperture argument arrives already in metres, and every value is stored as given, without
	 * range checks.
	 */
	SpeakerAcoustics(com.callaza.soundstage.core.AudioDSP.FilterType filterType, float filterFrequency, Dispersion dispersion, float directivity, float beamAngle, double apertureRadiusMetres, double driverResonanceHz, double driverQ, double fullTravelReference) {
		this.filterType = filterType;
		this.filterFrequency = filterFrequency;
		this.dispersion = dispersion;
		this.directivity = directivity;
		this.beamAngle = beamAngle;
		this.apertureRadiusMetres = apertureRadiusMetres;
		this.driverResonanceHz = driverResonanceHz;
		this.driverQ = driverQ;
		this.fullTravelReference = fullTravelReference;
	}

	public com.callaza.soundstage.core.AudioDSP.FilterType getFilterType() {
		return filterType;
	}

	public float getFilterFrequency() {
		return filterFrequency;
	}

	public Dispersion getDispersion() {
		return dispersion;
	}

	public float getDirectivity() {
		return directivity;
	}

	public float getBeamAngle() {
		return beamAngle;
	}

	/** Effective driver radius in metres. */
	public double getApertureRadiusMetres() {
		return apertureRadiusMetres;
	}

	/** Driver resonance frequency in Hz. */
	public double getDriverResonanceHz() {
		return driverResonanceHz;
	}

	/** Driver Q factor (unitless). */
	public double getDriverQ() {
		return driverQ;
	}

	/** Full-amplitude excursion reference. */
	public double getFullTravelReference() {
		return fullTravelReference;
	}

	/**
	 * @param path the block path
	 * @return matching acoustic parameters, defaulting to main if unrecognized
	 */
	public static SpeakerAcoustics forBlockPath(String path) {
		// Checks run in this order and the first hit wins, so a path containing both "center" and
		// "satellite" maps to SATELLITE. Matching is case-sensitive, and a null path throws
		// NullPointerException.
		if (path.contains("subwoofer")) return SUBWOOFER;
		if (path.contains("satellite")) return SATELLITE;
		if (path.contains("center")) return CENTER;
		if (path.contains("party_box")) return PARTY_BOX;
		return MAIN;
	}
}
