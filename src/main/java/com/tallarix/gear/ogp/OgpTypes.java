package com.tallarix.gear.ogp;

/**
 * Definition of the OGP opcodes.
 * A response carries the opcode of its request with RESPONSE_FLAG set.
 */
public interface OgpTypes {

    //
    // --  command codes --
    //

    // Request code             /* OGP Command Name */
    // -----------------------  /* ------------------ */
    int START_UPLOAD		=	0x40;  /* OgpStartUpload	*/
    int UPLOAD_PAGE		    =	0x41;  /* OgpUploadPage         */
    int VERIFY_UPLOAD		=	0x42;  /* OgpVerifyUpload       */
    int REBOOT_DEVICE		=	0x43;  /* OgpRebootDevice       */
    int TEXT_COMMAND		=	0x44;
    int GET_NUMPARAMS		=	0x45;
    int GET_PARAM_OIDS		=	0x46;  /* OgpGetParamOids       */
    int GET_DESCRIPTOR		=	0x47;  /* OgpGetDescriptor      */
    int GET_PARAM_NAME		=	0x48;  /* OgpGetParamName       */
    int GET_PARAM_VALUE		=	0x49;  /* OgpGetParamValue      */
    int SET_PARAM_ABS		=	0x4a;  /* OgpSetParamAbs        */
    int SET_PARAM_REL		=	0x4b;  /* OgpSetParamRel        */
    int GET_ARRAY_ELEMENT		=	0x4c;  /* OgpGetArrayElement    */
    int SET_ARRAY_ELEMENT		=	0x4d;  /* OgpSetArrayElement    */
    int START_INIT_BLAST		=	0x4e;  /* OgpStartInitBlast     */
    int GET_MENUSET_NAME		=	0x50;
    int GET_MENU_COUNT		=	0x51;
    int GET_MENU_NAME		=	0x52;
    int GET_MENU_OIDS		=	0x53;
    int GET_MENU_OIDS_S		=	0x73; /* OgpGetMenuOids   */
    
    /**
     * Opcodes are not declared in numeric order, with 0x5a and 0x5b among 0x54 to 0x59, so check
     * the whole list before adding a value.
     */
    int GET_MENU_STATE		= 0x5a;
    int GET_PRODUCT_INFO		=	0x54;
    int GET_PRODUCT_KEY		=	0x55;
    int OGP_GET_SNMP_BASE		=	0x56;
    int OGP_GET_SNMP_OID		=	0x57;
    int OGP_GET_SNMP_TRAP		=	0x58;
    int OGP_GET_SNMP_TYPE          =  0x5b;
    int GET_EXTENRAL_OBJECT          =  0x59;
    
    /**
     * Each _S opcode is its plain opcode plus 0x20, e.g. GET_PARAM_VALUE 0x49 and
     * GET_PARAM_VALUE_S 0x69, GET_MENU_OIDS 0x53 and GET_MENU_OIDS_S 0x73.
     */
    int GET_PARAM_OIDS_S	    =	0x66; /* OgpGetParamOidsS       */ 
	int GET_DESCRIPTOR_S        =   0x67; /* OgpGetDescriptorS      */    
	int GET_PARAM_NAME_S        =   0x68; /* OgpGetParamNameS       */
	int GET_PARAM_VALUE_S       =   0x69; /* OgpGetParamValueS      */
	int SET_PARAM_ABS_S         =   0x6a; /* OgpSetParamValueS      */
	
	int GET_ARRAY_ELEMENT_S     =   0x6c; /* OgpGetArrayElementS    */
	/**
	 * Every opcode must stay below 0x80, since OgpResponse ORs 0x80 into the request type to get
	 * the reply type; e.g. SET_ARRAY_ELEMENT_S 0x6d is answered with 0xED.
	 */
	int SET_ARRAY_ELEMENT_S	    =   0x6d; /* OgpSetArrayElementS    */ 
		
    // Set in the type of a response message
    int RESPONSE_FLAG		=	0x80;

    //
    // --  OGP command numbers --   
    //

    int PRINT_MESSAGE		=	0x00;	/* command num for OgpPrintMessage	        */
    /**
     * These numbers share the type byte with request opcodes but lie in 0x00 to 0x14, below every
     * request code, so the two ranges do not overlap.
     */
    int REPORT_PARAM		=	0x10;	/* command num for OgpReportParam	    */
    int REPORT_TRAP		    =	0x11; 	/* command num for OgpReportTrap	    */
    int LOG_MESSAGE		    =	0x12;	/* command num for OgpLogMessage	    */
    int DEVICE_BOOT		    =	0x13;	/* command num for OgpDeviceBoot	    */
    int REPORT_PARAM_S	    =	0x14;	/* command num for OgpReportParamS    */
	
	
    //
    // -- Trap codes --
    //
    
    int TRAP_VALUE_BOOT		    =	0x01;  
    /**
     * Values are not listed in numeric order; 0x03 comes before 0x02.
     */
    int TRAP_VALUE_MENU_CHANGE	=	0x03;  
    int TRAP_VALUE_PARAM_CHANGE	=	0x02;  
    int TRAP_VALUE_EXTOBJ_CHANGE =   0x04; 
    
    int TRAP_VALUE_REVEAL_ELEMENT = 0x05;
    int TRAP_VALUE_HIDE_ELEMENT =   0x06;
    int TRAP_VALUE_RELOAD_ELEMENT = 0x07;
    int TRAP_VALUE_PARAM_S_CHANGE =	0x08;
    int TRAP_REBUILD_ALL_UI =        0x09;
    
    
    // Parameter trap types
    int P_TRAP_READ_ONLY = 0x0;
    /**
     * Parameter trap types and descriptor trap types both use 0 and 1, so a value only has meaning
     * in its own context.
     */
    int P_TRAP_READ_WRITE = 0x01;
    int P_TRAP_DESCRIPTOR = 0x02;
    
    // Parameter descriptor trap types
    int PD_TRAP_EVERYTHING = 0x0;
    int PD_TRAP_CHOICES = 0x01;

}
