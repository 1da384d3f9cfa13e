/*
 * Builds one instance of each OGP request type with fixed arguments and prints them through string
 * concatenation. This lets their encodings be inspected without a device or port.
 */
package com.tallarix.gear.ogp;

import java.io.File;
import java.io.IOException;

public class OgpRequestTest {

    public static void main(String args[]) throws IOException {
        // The start-upload request is built from a FileUpload read from a fixed local path.
        FileUpload fup = new FileUpload(new File("c:/data/setup/udc.bin"));
        System.out.println("suc is "+ new StartUploadRequest(fup, 0));
        System.out.println("upc is "+new UploadPageRequest(1,2, new byte[3]));
        System.out.println("vuc is "+new VerifyUploadRequest(13));
        System.out.println("rbc is "+new RebootRequest());
        System.out.println("dbc is "+new DebugCommand("help"));
        System.out.println("pcc is "+new ParamCountRequest());
        System.out.println("por is "+new ParamOidsRequest(33, false));
        // The descriptor, name and value requests share OID 13, so their printed forms can be
        // compared side by side.
        System.out.println("pdr is "+new ParamDescRequest(com.tallarix.gear.param.OIDUtils.getFrom(13), OgpTypes.GET_DESCRIPTOR));
        System.out.println("pnr is "+new ParamNameRequest(com.tallarix.gear.param.OIDUtils.getFrom(13), OgpTypes.GET_PARAM_NAME));
        System.out.println("pvr is "+new ParamValueRequest(com.tallarix.gear.param.OIDUtils.getFrom(13)));
        System.out.println("mnr is "+new MenuNameRequest(3));
        System.out.println("mcr is "+new MenuCountRequest(3));
        System.out.println("snr is "+new SubmenuNameRequest(1,5));
        System.out.println("sor is "+new SubmenuOidsRequest(1,5));
        System.out.println("pir is "+new ProductInfoRequest());
        System.out.println("pkr is "+new ProductKeyRequest());
    }

}
