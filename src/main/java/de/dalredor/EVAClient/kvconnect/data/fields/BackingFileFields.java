/*
 * Defines only int constants, grouped in nested classes by kind of data, where each constant is a
 * zero-based position; within every group the values are distinct and fill a gap-free range
 * starting at 0.
 */
package de.dalredor.EVAClient.kvconnect.data.fields;

public final class BackingFileFields {

	public static final class OneClick {

		/**
		 * Positions 0 to 8 follow declaration order, giving nine fields.
		 */
		public static final int VERSION = 0;
		public static final int BSNR = 1;
		public static final int TESTDATEN = 2;
		public static final int LIEFERUNGS_ZEITPUNKT = 3;
		public static final int QUARTAL = 4;
		public static final int VOLLSTAENDIG = 5;
		public static final int ANHANG = 6;
		public static final int GUID = 7;
		public static final int DOKUMENTEN_TYP = 8;
	}

	/**
	 * Covers positions 0 to 22, 23 in all; declaration order differs from numeric order, so count
	 * by value rather than by line.
	 */
	public static final class eArztbrief {

		public static final int AUTHOR_PREFIX_NAME = 0;
		public static final int AUTHOR_GIVEN_NAME = 1;
		public static final int AUTHOR_FAMILY_NAME = 2;
		public static final int AUTHOR_LANR = 3;
		public static final int TIME = 4;
		public static final int TITLE = 5;
		public static final int PRCP_PREFIX_NAME = 6;
		public static final int PRCP_GIVEN_NAME = 7;
		public static final int PRCP_FAMILY_NAME = 8;
		public static final int PRCP_KV_ADDRESS = 9;
		/**
		 * Holds the highest position, 22, even though it is declared between 9 and 10; the next
		 * free position in this group is 23.
		 */
		public static final int PRCP_BSNR = 22;
		public static final int TRC_RECIPIENTS = 10;

		public static final int PATIENT_KVNR = 11;
		public static final int PATIENT_GIVEN_NAME = 12;
		public static final int PATIENT_FAMILY_NAME = 13;
		public static final int PATIENT_BIRTH_TIME = 14;
		public static final int PATIENT_GENDER_CODE = 15;
		public static final int PATIENT_STREET_NAME = 16;
		public static final int PATIENT_HOUSE_NUMBER = 17;
		public static final int PATIENT_POSTAL_CODE = 18;
		public static final int PATIENT_CITY = 19;

		public static final int ORGANISATION_NAME = 20;
		public static final int ORGANISATION_BSNR = 21;
	}

	public static final class DaleUV {

		/**
		 * Ten positions, 0 to 9, numbered in declaration order.
		 */
		public static final int UNB_4_DATUM = 0;
		public static final int UNB_5_UHRZEIT = 1;
		public static final int UNH_2_NTYP_VERSION = 2;
		public static final int UVT_1_NAME = 3;
		public static final int UVT_2_IK = 4;
		public static final int UVT_3_DATUM = 5;
		public static final int UVT_4_UNFALLTAG = 6;
		public static final int VIN_1_NACHNAME = 7;
		public static final int VIN_2_VORNAME = 8;
		public static final int VIN_9_GEBURTSDATUM = 9;
	}

	public static final class eDMP {

		/**
		 * Three positions, 0 to 2.
		 */
		public static final int ERSTELLUNGSDATUM = 0;
		public static final int ARCHIV_KONKATENATION = 1;
		public static final int ZEITRAUM_KONKATENATION = 2;

	}

	public static final class ePA {

		/**
		 * Two positions, 0 and 1.
		 */
		public static final int SENDER = 0;
		public static final int DOC_TYPE = 1;

	}

}
