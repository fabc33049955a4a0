package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

/**
 * Maps query-string parameter names to the indices ClientRecord.setField switches on. Each index
 * must match a case label there, or the name is parsed but ignored.
 */
public class ClientRecordTrie extends Trie {

	public static final int U_IND = 1;  //U - document url
	public static final int R_IND = 2;  //R - document referrer
	public static final int EBS_IND = 3;  //EBS - I4W session id
	public static final int UUID_IND = 4; //UUID - page identifier
	public static final int W_IND = 5;  // W - page load start time (NAV)
	public static final int A_IND = 6;  // A - page load end time (NAV)
	public static final int B_IND = 7;  // B - onload end time
	public static final int FS_IND = 8; // FS - frameset page
	public static final int IFR_IND= 9; // IFR - iframe
	public static final int T_IND = 10; // T - document title
	public static final int UDT_IND = 11; //  UDT - User defined transaction name
	public static final int AUN_IND = 13; // AUN - Application user name
	public static final int PSDATAPage_IND = 14; // PSDATAPage - PSDATA Page
	public static final int PSDATAComponent_IND = 15; // PSDATAComponent - PSDATA Component
	public static final int PSDATAMenu_IND = 16; // PSDATAMenu - PSDATA Menu
	public static final int TAC_IND = 17; // Tac session id
	public static final int D_IND = 18;  // Domain 
	public static final int M_IND = 19; // M user agent
	public static final int Q_IND = 20; // Q window name
	public static final int V_IND = 21; // V script version
	public static final int CS_IND = 22; // CS Character set 
	public static final int DCS_IND = 23; // DCS default character set
	public static final int CT_IND = 24; // CT User platform
	public static final int STC_IND = 25; // STC smart trace color
	public static final int SIBView_IND = 26; // SIBViewKey
	public static final int N_IND = 27; // N Is abandoned
	public static final int UN_IND = 28; // UN Login Name
	public static final int IPA_IND = 29;// IPA IPV4 address 
	public static final int HN_IND = 30; // Host name
	public static final int AJ_IND = 31; // AJ Is AJAX


	/**
	 * Each name is a whole word, so "U", "UUID" and "UDT" map to different fields.
	 */
	public ClientRecordTrie() {
		addWord("U", U_IND);
		addWord("R", R_IND);
		addWord("EBS", EBS_IND);
		addWord("UUID", UUID_IND);
		addWord("W", W_IND);
		addWord("A", A_IND);
		addWord("B", B_IND);
		addWord("FS", FS_IND);
		addWord("IFR", IFR_IND);
		addWord("T", T_IND);
		addWord("UDT", UDT_IND);
		addWord("AUN", AUN_IND);
		addWord("PSDATAPage", PSDATAPage_IND);
		addWord("PSDATAComponent", PSDATAComponent_IND);
		addWord("PSDATAMenu", PSDATAMenu_IND);
		addWord("TAC", TAC_IND);
		addWord("D", D_IND);
		addWord("M", M_IND);
		addWord("Q", Q_IND);
		addWord("V", V_IND);
		addWord("CS", CS_IND);
		addWord("DCS", DCS_IND);
		addWord("CT", CT_IND);
		addWord("STC", STC_IND);
		addWord("SIBView", SIBView_IND);
		addWord("N", N_IND);
		addWord("UN", UN_IND);
		addWord("IPA", IPA_IND);
		addWord("HN", HN_IND);
		addWord("AJ", AJ_IND);
		
		
	}
	
}
