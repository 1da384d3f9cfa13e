/*
 * Supplies a 16 by 16 icon image and a switch for strict validation. getIcon writes a complete
 * indexed-color PNG image byte by byte into a fixed array, at the offsets the PNG format lays out
 * (signature, IHDR, PLTE, IDAT, IEND). It then decodes that array with ImageIO into a new Image on
 * every call. byteArrayFromImage reads a PNG from disk, re-encodes it and prints its bytes as Java
 * source text on standard error. isStrictValidation reads a system property afresh each time, so
 * the methods share no state.
 */
package com.tallarix.gear.dashlight;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Every member except byteArrayFromImage is static, so that one helper needs an instance while the
 * rest are called on the class.
 */
public class DashUtils
{
   /**
    * Name of the system property read by isStrictValidation; it can be set with -D on the command
    * line or through System.setProperty before the check.
    */
   public static final String PROP_STRICT_VALIDATION = "dashbug.strict";


   public static boolean isStrictValidation()
   {
      // Calling equals on the literal avoids a NullPointerException when the property is unset.
      // Only the exact lower-case text counts, so "true" gives true, while "TRUE", "yes" or no
      // property at all give false. The value is not cached, so a later change is seen on the next
      // call.
      return "true".equals(System.getProperty(PROP_STRICT_VALIDATION));
   }


   //Prints the bytes of the icon file as a Java byte array declaration, for use in getIcon.
   public void byteArrayFromImage()
   {
      try
      {
         // The file is decoded into a BufferedImage and then re-encoded below, so the printed
         // bytes are ImageIO's own PNG encoding and can differ from the bytes stored on disk.
         BufferedImage bi = ImageIO.read(new File("c:/dashicon-small.png"));
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ImageIO.write(bi, "png", baos);
         byte[] bytes = baos.toByteArray();
         // Output goes to standard error as one Java statement, ready to paste into source.
         System.err.print("byte[] iconBytes = new byte[]{");
         for (int i = 0; i < bytes.length; i++)
         {
            System.err.print(bytes[i]);
            // A separator follows every byte but the last, so three bytes 1, 2, 3 print as {1, 2,
            // 3} with no trailing comma; bytes print as signed values from -128 to 127.
            if (i < bytes.length - 1)
               System.err.print(", ");
         }
         System.err.println("};");
      }
      catch (IOException e)
      {
         // Reading and writing finish before anything is printed, so an IOException leaves only
         // the stack trace and no partial declaration.
         e.printStackTrace();
         
      }
   }


   /**
    * Returns the icon, or null when decoding fails. Every call rebuilds the byte array and decodes
    * a fresh Image, so nothing is cached between calls.
    */
   public static Image getIcon()
   {
      // Java zero-fills new arrays, so every index not assigned below holds 0, and those zeros are
      // part of the image data. The size 1067 makes 1066, the last byte of the IEND CRC, the final
      // index; inserting bytes anywhere would shift every later offset.
      byte[] data = new byte[1067];
      // Java bytes are signed, so -119 stores the unsigned value 137 (0x89), the first byte of the
      // standard PNG signature; the same wrap applies to every negative value below.
      data[0] = -119; //PNG Signature
      data[1] = 0x50;
      data[2] = 0x4E;
      data[3] = 0x47;
      data[4] = 0x0D;
      data[5] = 0x0A;
      data[6] = 0x1A;
      data[7] = 0x0A;

      // The IHDR length occupies indices 8 to 11 as a big-endian 32-bit number with only the low
      // byte set. That gives 13, the size of the header data at indices 16 to 28; the type bytes
      // sit between, at 12 to 15.
      data[11] = 0x0D; //IHDR Chunk
      data[12] = 0x49;
      data[13] = 0x48;
      data[14] = 0x44;
      data[15] = 0x52;
      // Width and height are big-endian 32-bit fields at 16 to 19 and 20 to 23; setting only the
      // low byte of each gives a 16 by 16 image.
      data[19] = 16;   //Width
      data[23] = 16;   //Height
      // Bit depth 8 with color type 3 means each pixel is one byte indexing the PLTE palette
      // below, so up to 256 colors are possible.
      data[24] = 8;    //Bit depth
      data[25] = 3;    //Color type
      //26  Compression method
      //27  Filter method
      //28  Interlace method
      data[29] = 40;
      // Indices 29 to 32 hold the CRC of the IHDR type and data bytes; changing width, height or
      // any other header byte requires recomputing all four.
      data[30] = 45;
      data[31] = 15;
      data[32] = 83;

      data[35] = 3; //PLTE - Color table palette.
      // The PLTE length sits at 33 to 36, with only index 35 set, and its four type bytes run from
      // 37 to 40.
      data[37] = 80;
      data[38] = 76;
      data[39] = 84;
      data[40] = 69;
      
      //Palette 1
      data[44] = 24;
      // Palette data starts at index 41 and uses three bytes per entry, in red, green, blue order.
      // Indices 41 to 43 are never assigned and stay zero, so the entry labelled Palette 1 is the
      // second three-byte slot.
      data[45] = 24;
      data[46] = 24;
      //Palette 2
      data[47] = 23;
      data[48] = 25;
      data[49] = 27;
      //Palette 3.
      data[50] = 24;
      data[51] = 25;
      data[52] = 28;
      //Palette 4
      data[53] = 23;
      data[54] = 26;
      data[55] = 30;
      //Palette 5
      data[56] = 27;
      data[57] = 27;
      data[58] = 27;
      //Palette 6
      data[59] = 26;
      data[60] = 29;
      data[61] = 33;
      //Palette 7
      data[62] = 29;
      data[63] = 29;
      data[64] = 29;
      //Palette 8
      data[65] = 27;
      data[66] = 30;
      data[67] = 36;
      //Palette 9
      data[68] = 30;
      data[69] = 32;
      data[70] = 35;
      //Palette 10
      data[71] = 31;
      data[72] = 34;
      data[73] = 37;
      //Palette 11
      data[74] = 32;
      data[75] = 34;
      data[76] = 38;
      //Palette 12
      data[77] = 39;
      data[78] = 44;
      data[79] = 49;
      //Palette 13
      data[80] = 39;
      data[81] = 44;
      data[82] = 53;
      //Palette 14
      data[83] = 42;
      data[84] = 45;
      data[85] = 50;
      //Palette 15
      data[86] = 40;
      data[87] = 46;
      data[88] = 53;
      //Palette 16
      data[89] = 43;
      data[90] = 46;
      data[91] = 49;
      //Palette 17
      data[92] = 41;
      data[93] = 47;
      data[94] = 54;
      //Palette 18
      data[95] = 42;
      data[96] = 48;
      data[97] = 56;
      //Palette 19
      data[98] = 43;
      data[99] = 49;
      data[100] = 56;
      //Palette 20
      data[101] = 44;
      data[102] = 49;
      data[103] = 56;
      //Palette 21
      data[104] = 44;
      data[105] = 50;
      data[106] = 59;
      //Palette 22
      data[107] = 45;
      data[108] = 50;
      data[109] = 59;
      //Palette 23
      data[110] = 44;
      data[111] = 51;
      data[112] = 58;
      //Palette 24
      data[113] = 44;
      data[114] = 51;
      data[115] = 59;
      //Palette 25
      data[116] = 45;
      data[117] = 51;
      data[118] = 57;
      //Palette 26
      data[119] = 45;
      data[120] = 51;
      data[121] = 59;
      //Palette 27
      data[122] = 45;
      data[123] = 51;
      data[124] = 61;
      //Palette 28
      data[125] = 45;
      data[126] = 52;
      data[127] = 59;
      //Palette 29
      data[128] = 50;
      data[129] = 52;
      data[130] = 58;
      //Palette 30
      data[131] = 47;
      data[132] = 53;
      data[133] = 63;
      //Palette 31
      data[134] = 50;
      data[135] = 55;
      data[136] = 61;
      //Palette 32
      data[137] = 49;
      data[138] = 55;
      data[139] = 64;
      //Palette 33
      data[140] = 53;
      data[141] = 55;
      data[142] = 59;
      //Palette 34
      data[143] = 53;
      data[144] = 57;
      data[145] = 63;
      //Palette 35
      data[146] = 52;
      data[147] = 59;
      data[148] = 68;
      //Palette 36
      data[149] = 54;
      data[150] = 59;
      data[151] = 63;
      //Palette 37
      data[152] = 53;
      data[153] = 59;
      data[154] = 69;
      //Palette 38
      data[155] = 54;
      data[156] = 59;
      data[157] = 68;
      //Palette 39
      data[158] = 57;
      data[159] = 59;
      data[160] = 63;
      //Palette 40
      data[161] = 55;
      data[162] = 60;
      data[163] = 64;
      //Palette 41
      data[164] = 54;
      data[165] = 60;
      data[166] = 67;
      //Palette 42
      data[167] = 57;
      data[168] = 60;
      data[169] = 65;
      //Palette 43
      data[170] = 55;
      data[171] = 61;
      data[172] = 73;
      //Palette 44
      data[173] = 60;
      data[174] = 62;
      data[175] = 65;
      //Palette 45
      data[176] = 56;
      data[177] = 63;
      data[178] = 74;
      //Palette 46
      data[179] = 61;
      data[180] = 65;
      data[181] = 69;
      //Palette 47
      data[182] = 61;
      data[183] = 65;
      data[184] = 72;
      //Palette 48
      data[185] = 63;
      data[186] = 65;
      data[187] = 70;
      //Palette 49
      data[188] = 60;
      data[189] = 67;
      data[190] = 73;
      //Palette 50
      data[191] = 66;
      data[192] = 66;
      data[193] = 66;
      //Palette 51
      data[194] = 64;
      data[195] = 68;
      data[196] = 71;
      //Palette 52
      data[197] = 66;
      data[198] = 69;
      data[199] = 72;
      //Palette 53
      data[200] = 63;
      data[201] = 70;
      data[202] = 83;
      //Palette 54
      data[203] = 66;
      data[204] = 71;
      data[205] = 75;
      //Palette 55
      data[206] = 63;
      data[207] = 72;
      data[208] = 86;
      //Palette 56
      data[209] = 69;
      data[210] = 72;
      data[211] = 75;
      //Palette 57
      data[212] = 66;
      data[213] = 74;
      data[214] = 86;
      //Palette 58
      data[215] = 66;
      data[216] = 75;
      data[217] = 85;
      //Palette 59
      data[218] = 71;
      data[219] = 75;
      data[220] = 82;
      //Palette 60
      data[221] = 68;
      data[222] = 77;
      data[223] = 90;
      //Palette 61
      data[224] = 73;
      data[225] = 77;
      data[226] = 81;
      //Palette 62
      data[227] = 68;
      data[228] = 78;
      data[229] = 91;
      //Palette 63
      data[230] = 72;
      data[231] = 78;
      data[232] = 86;
      //Palette 64
      data[233] = 70;
      data[234] = 81;
      data[235] = 93;
      //Palette 65
      data[236] = 74;
      data[237] = 80;
      data[238] = 95;
      //Palette 66
      data[239] = 79;
      data[240] = 81;
      data[241] = 83;
      //Palette 67
      data[242] = 79;
      data[243] = 81;
      data[244] = 85;
      //Palette 68
      data[245] = 77;
      data[246] = 82;
      data[247] = 87;
      //Palette 69
      data[248] = 78;
      data[249] = 84;
      data[250] = 90;
      //Palette 70
      data[251] = 81;
      data[252] = 85;
      data[253] = 93;
      //Palette 71
      data[254] = 79;
      data[255] = 86;
      data[256] = 95;
      //Palette 72
      data[257] = 78;
      data[258] = 87;
      data[259] = 103;
      //Palette 73
      data[260] = 82;
      data[261] = 88;
      data[262] = 94;
      //Palette 74
      data[263] = 81;
      data[264] = 89;
      data[265] = 97;
      //Palette 75
      data[266] = 81;
      data[267] = 88;
      data[268] = 103;
      //Palette 76
      data[269] = 81;
      data[270] = 88;
      data[271] = 104;
      //Palette 77
      data[272] = 81;
      data[273] = 90;
      data[274] = 104;
      //Palette 78
      data[275] = 89;
      data[276] = 92;
      data[277] = 96;
      //Palette 79
      data[278] = 88;
      data[279] = 94;
      data[280] = 99;
      //Palette 80
      data[281] = 89;
      data[282] = 94;
      data[283] = 100;
      //Palette 81
      data[284] = 96;
      data[285] = 96;
      data[286] = 96;
      //Palette 82
      data[287] = 89;
      data[288] = 101;
      data[289] = 111;
      //Palette 83
      data[290] = 95;
      data[291] = 103;
      data[292] = 110;
      //Palette 84
      data[293] = 96;
      data[294] = 106;
      data[295] = 118;
      //Palette 85
      data[296] = 124;
      data[297] = 124;
      data[298] = 126;
      //Palette 86
      data[299] = 121;
      data[300] = 126;
      // Negative values are the high half of the unsigned range: -125 here is 131 (-125 + 256).
      data[301] = -125;
      //Palette 87
      data[302] = -111;
      data[303] = -111;
      data[304] = -111;
      //Palette 88
      data[305] = -115;
      data[306] = -109;
      data[307] = -108;
      //Palette 89
      data[308] = -109;
      data[309] = -108;
      data[310] = -108;
      //Palette 90
      data[311] = -103;
      data[312] = -101;
      data[313] = -101;
      //Palette 91
      data[314] = -100;
      data[315] = -97;
      data[316] = -94;
      //Palette 92
      data[317] = -98;
      data[318] = -95;
      data[319] = -93;
      //Palette 93
      data[320] = -95;
      data[321] = -93;
      data[322]= -93;
      //Palette 94
      data[323] = -96;
      data[324] = -92;
      data[325] = -90;
      //Palette 95
      data[326] = -96;
      data[327] = -92;
      data[328] = -89;
      //Palette 96
      data[329] = -95;
      data[330] = -92;
      data[331] = -89;
      //Palette 97
      data[332] = -91;
      data[333] = -87;
      data[334] = -84;
      //Palette 98
      data[335] = -89;
      data[336] = -84;
      data[337] = -75;
      //Palette 99
      data[338] = -86;
      data[339] = -83;
      data[340] = -79;
      //Palette 100
      data[341] = -75;
      data[342] = -72;
      data[343] = -69;
      //Palette 101
      data[344] = -66;
      data[345] = -65;
      data[346] = -64;
      //Palette 102
      data[347] = -55;
      data[348] = -55;
      data[349] = -55;
      //Palette 103
      data[350] = -55;
      data[351] = -53;
      data[352] = -52;
      //Palette 104
      data[353] = -50;
      data[354] = -50;
      data[355] = -50;
      //Palette 105
      data[356] = -49;
      data[357] = -48;
      data[358] = -47;
      //Palette 106
      data[359] = -48;
      data[360] = -48;
      data[361] = -48;
      //Palette 107
      data[362] = -46;
      data[363] = -45;
      data[364] = -43;
      //Palette 108
      data[365] = -45;
      data[366] = -42;
      data[367] = -39;
      //Palette 109
      data[368] = -42;
      data[369] = -40;
      data[370] = -38;
      //Palette 110
      data[371] = -40;
      data[372] = -40;
      data[373] = -40;
      //Palette 111
      data[374] = -41;
      data[375] = -39;
      data[376] = -39;
      //Palette 112
      data[377] = -40;
      data[378] = -39;
      data[379] = -38;
      //Palette 113
      data[380] = -33;
      data[381] = -33;
      data[382] = -33;
      //Palette 114
      data[383] = -33;
      data[384] = -32;
      data[385] = -31;
      //Palette 115
      data[386] = -32;
      data[387] = -32;
      data[388] = -32;
      //Palette 116
      data[389] = -27;
      data[390] = -27;
      data[391] = -27;
      //Palette 117
      data[392] = -26;
      data[393] = -26;
      data[394] = -26;
      //Palette 118
      data[395] = -22;
      data[396] = -22;
      data[397] = -22;
      //Palette 119
      data[398] = -1;
      // Palette 119 ends at index 400. Every slot from 401 to 808 is left zero by array
      // initialization, yet it still belongs to the palette data, which runs up to the CRC at 809.
      data[399] = -1;
      data[400] = -1; 

      //PLTE CRC
      data[809] = -13; 
      // Under the PNG format this CRC covers the PLTE type and data bytes, so editing any palette
      // value above, or its zero-filled tail, requires recomputing these four bytes.
      data[810] = 48; 
      data[811] = 106; 
      data[812] = -13;

      //IDAT chunk
      data[816] = -26; 
      // The PLTE CRC ends at 812, so the next chunk's length fills 813 to 816 with only the low
      // byte set, and its type bytes run from 817 to 820.
      data[817] = 73; 
      data[818] = 68; 
      data[819] = 65; 
      data[820] = 84; 
      data[821] = 120; 
      data[822] = -38; 
      // Compressed pixel data starts at 821 and ends at 1050 as a zlib stream. Hand-editing one
      // byte therefore does not map to changing one pixel, and it also invalidates the chunk CRC.
      data[823] = 99; 
      data[824] = 44; 
      data[825] = 103; 
      data[826] = -128; 
      data[827] = -126; 
      data[828] = -89; 
      data[829] = -33; 
      data[830] = -81; 
      data[831] = 125; 
      data[832] = -109; 
      data[833] = -77; 
      data[834] = 98; 
      data[835] = 96;
      data[836] = -127; 
      data[837] = -15; 
      data[838] = 63; 
      data[839] = -68; 
      data[840] = -69; 
      data[841] = -7; 
      data[842] = -7; 
      data[843] = -17; 
      data[844] = 105; 
      data[845] = 118; 
      data[846] = 99; 
      data[847] = 38; 
      data[848] = -104; 
      data[849] = -64; 
      data[850] = -33; 
      data[851] = 75; 
      data[852] = 66; 
      data[853] = -119; 
      data[854] = 17; 
      data[855] = -100; 
      data[856] = 23;
      data[857] = 16; 
      data[858] = 42; 
      data[859] = -66; 
      data[860] = -13; 
      data[861] = 75; 
      data[862] = 48; 
      data[863] = 48; 
      data[864] = -87; 
      data[865] = 125; 
      data[866] = 67; 
      data[867] = 8; 
      data[868] = -80; 
      data[869] = 125; 
      data[870] = -8; 
      data[871] = -62; 
      data[872] = -64; 
      data[873] = 36; 
      data[874] = -51; 
      data[875] = 4; 
      data[876] = 18; 
      data[877] = -8; 
      data[878] = 121; 
      data[879] = 88; 
      data[880] = -124; 
      data[881] = -125; 
      data[882] = 75; 
      data[883] = 14; 
      data[884] = 36; 
      data[885] = -56;
      data[886] = -95; 
      data[887] = -54; 
      // Index 888 is never assigned and stays zero inside the compressed data, so the gap still
      // stands for a real byte.
      data[889] = 20; 
      data[890] = 120; 
      data[891] = 63; 
      data[892] = 71; 
      data[893] = 79; 
      data[894] = -16; 
      data[895] = -29; 
      data[896] = 118; 
      data[897] = 127; 
      data[898] = -98; 
      data[899] = 79; 
      data[900] = 92; 
      data[901] = 12; 
      data[902] = -109; 
      data[903] = 25; 
      data[904] = -103; 
      data[905] = 51;
      data[906] = -103; 
      data[907] = 24; 
      data[908] = -50; 
      data[909] = 49; 
      data[910] = -70; 
      data[911] = -55; 
      data[912] = -117; 
      data[913] = -56; 
      data[914] = 92; 
      data[915] = -1; 
      data[916] = -57; 
      data[917] = -57; 
      data[918] = -64; 
      data[919] = -16; 
      data[920] = 75; 
      data[921] = -104; 
      data[922] = -109; 
      data[923] = -127;
      data[924] = -119; 
      data[925] = -31; 
      data[926] = -86; 
      data[927] = 42; 
      data[928] = 35; 
      data[929] = -125; 
      data[930] = -108; 
      data[931] = -28; 
      data[932] = -17; 
      data[933] = -1; 
      data[934] = -1; 
      data[935] = 25;
      data[936] = 25; 
      data[937] = -118; 
      data[938] = -27; 
      data[939] = 24; 
      data[940] = -127; 
      data[941] = 90; 
      data[942] = 20; 
      data[943] = 101; 
      data[944] = -128;
      data[945] = -70; 
      data[946] = -71; 
      data[947] = -40; 
      data[948] = -103; 
      data[949] = 126;
      data[950] = -1;
      data[951] = 97; 
      data[952] = 96; 
      data[953] = 96; 
      data[954] = -6; 
      data[955] = 11; 
      data[956] = 84; 
      data[957] = 33; 
      data[958] = 121; 
      data[959] = -3; 
      data[960] = 59; 
      data[961] = 80; 
      data[962] = 49; 
      data[963] = 23; 
      data[964] = -13; 
      data[965] = -81; 
      data[966] = 83;
      data[967] = 12;
      data[968] = 95; 
      data[969] = -127; 
      data[970] = -82; 
      data[971] = 98;
      data[972] = 98;
      data[973] = 16; 
      data[974] = 127; 
      data[975] = -65; 
      data[976] = -24; 
      data[977] = -2; 
      data[978] = -51; 
      data[979] = 15; 
      data[980] = -14; 
      data[981] = 76; 
      data[982] = 92;
      data[983] = 124; 
      data[984] = -121; 
      data[985] = -66; 
      data[986] = -3; 
      data[987] = 18; 
      data[988] = 96;
      data[989] = 96; 
      data[990] = -74; 
      data[991] = -31; 
      data[992] = 55;
      data[993] = -2;
      data[994] = -14;
      data[995] = -6; 
      data[996] = -95; 
      data[997] = -81; 
      data[998] = 32; 
      data[999] = -89; 
      data[1000] = -42; 
      data[1001] = -19; 
      data[1002] = 31; 
      data[1003] = 92;
      data[1004] = -1;
      data[1005] = -52; 
      data[1006] = -40; 
      data[1007] = 25; 
      data[1008] = 89; 
      data[1009] = 117; 
      data[1010] = 45; 
      data[1011] = 24; 
      data[1012] = 24;
      data[1013] = -2; 
      data[1014] = -99; 
      data[1015] = 114; 
      data[1016] = 101; 
      data[1017] = -40; 
      data[1018] = 109; 
      data[1019] =  -63; 
      data[1020] = -16; 
      data[1021] = -113; 
      data[1022] = -31; 
      data[1023] = -44; 
      data[1024] = 85; 
      data[1025] = -58; 
      data[1026] = -30; 
      data[1027] = 123;
      data[1028] = 96; 
      data[1029] =  -121; 
      data[1030] = 110; 
      data[1031] = -5; 
      data[1032] = 21;
      // Index 1033 is likewise a zero data byte left by initialization.
      data[1034] = -90; 
      data[1035] = 21; 
      data[1036] = 88; 
      data[1037] = 88; 
      data[1038] = -44; 
      data[1039] = -64; 
      data[1040] = -116; 
      data[1041] = -11; 
      data[1042] = 12; 
      data[1043] = 16;
      data[1044] = -102; 
      data[1045] = 1; 
      // Index 1046 is another zero left by initialization inside the data.
      data[1047] = 39;
      data[1048] = -31; 
      data[1049] = 68; 
      data[1050] = -83; 
      // The chunk data ends at 1050, and indices 1051 to 1054 hold its CRC, because the 12-byte
      // IEND chunk must start at 1055 to end at 1066.
      data[1051] = 59; 
      data[1052] = 43; 
      data[1053] = -34; 
      data[1054] = 22;



      //IEND chunk
      data[1059] = 73; 
      // IEND has no data, so its length at 1055 to 1058 stays all zero, and its type bytes occupy
      // 1059 to 1062.
      data[1060] = 69; 
      data[1061] = 78; 
      data[1062] = 68; 
      // Indices 1063 to 1066 are the IEND CRC, computed over the type bytes alone.
      data[1063] = -82; 
      data[1064] = 66;
      data[1065] = 96; 
      data[1066] = -126;


      // This is only a second reference to the same array, not a copy.
      byte[] iconBytes = data;

      try
      {
         // Each call wraps the array in a new stream, so nothing is shared between calls;
         // ImageIO.read also returns null when no installed reader recognizes the bytes.
         return ImageIO.read(new ByteArrayInputStream(iconBytes));
      }
      catch (IOException e)
      {
         // Read failures are swallowed and reported only as null, the same result as an
         // unrecognized stream.
         return null;
      }
   }


}
