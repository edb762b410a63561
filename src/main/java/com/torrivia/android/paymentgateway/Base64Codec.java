package com.torrivia.android.paymentgateway;

/**
 * Converts between Base64 strings and byte arrays.
 */
final class Base64Codec {

  //  //////////////////////////////////////////////////////////
  //  Static members.
  static private char[]  alphabet    = new char[64];
  /**
   * The table covers only char codes 0 to 127, and every code outside the alphabet holds -1. '='
   * is therefore invalid here, which is why padding is trimmed before any lookup.
   */
  static private byte[]  decodeTable;

  //  //////////////////////////////////////////////////////////
  //  Static initialization (alphabet of the Base64 encoding and a translation array for the A-Z, a-z, 0-9, '+' and '/').
  static {
    int i = 0;
    // The fill order A–Z, a–z, 0–9, '+', '/' gives the standard Base64 alphabet indices 0 to 63.
    for(char c = 'A'; c <= 'Z'; c++) {
      alphabet[i++] = c;
    }
    for(char c = 'a'; c <= 'z'; c++) {
      alphabet[i++] = c;
    }
    for(char c = '0'; c <= '9'; c++) {
      alphabet[i++] = c;
    }
    alphabet[i++] = '+';
    alphabet[i++] = '/';

    decodeTable = new byte[128];
    for(i = 0; i < decodeTable.length; i++) {
      decodeTable[i] = -1;
    }
    for(i = 0; i < 64; i++) {
      decodeTable[alphabet[i]] = (byte) i;
    }
  }

  //  //////////////////////////////////////////////////////////
  //  Static methods.
  /**
   * Base64-encode the given array and return an array of chars with the
   * encoded value.
   * 
   * @param array  The given array to encode into an array of characters.
   * @return The given array as an array of characters.
   */
  final static char[] encode(byte[] array) {
    // Setup what we'll need.
    int i        = 0;
    int length   = array.length;// Length in bytes
    // This rounds up to whole groups, so 5 bytes need 2 groups and 8 output characters. An empty
    // array gives an empty result.
    int triplets = (length + 2) / 3;// Encode in triplets
    // The last triplet may be incomplete (0, 1, or 2 bytes left).
    int encodedLength = (length * 4 + 2) / 3;// Length of encoded chars
    int outputLength  = (triplets * 4);// Length of output
    char output[] = new char[outputLength];// We'll store it here.
    int op      = 0;// Position in output

    //  Loops through input taking three byte buffers, and encoding them into 4 6 - bit fields with offset of zero.
    for(int triplet = 0; triplet < triplets; triplet++) {
      // Masking with 0xFF makes the signed byte 0 to 255, so the >>> shifts below pull in no sign
      // bits.
      int i0 = array[i++] & 0xFF;
      
      // Get next three bytes in unsigned form lined up, watching out for truncation at end of array.
      int i1 = i < length ? (array[i++] & 0xFF) : 0;
      int i2 = i < length ? (array[i++] & 0xFF) : 0;

      // Convert to 4 6-bit chunks
      int o0 = i0 >>> 2;
      int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
      int o2 = ((i1 & 0xF) << 2) | (i2 >>> 6);
      int o3 = i2 & 0x3F;

      // Write out the four bytes, but possibly (if we ran off the end of the input array and 1 or 2 of the four bytes is unfilled) substituting '='
      output[op++] = alphabet[o0];
      output[op++] = alphabet[o1];
      // Positions at or beyond encodedLength carry no data and become '='. For 5 bytes it is
      // 22/3 = 7, so only position 7 is '='. For 4 bytes it is 18/3 = 6, so positions 6 and 7 are '='.
      output[op] = (op < encodedLength) ? alphabet[o2] : '=';
      op++;
      output[op] = (op < encodedLength) ? alphabet[o3] : '=';
      op++;
    }
    
    // Return the encoded characters
    return output;
  }


  /**
   * Base-64 decode the specified input string and return a byte array of
   * the decoded value.
   * 
   * @param str  The Base64 string to decode.
   * @return The given string as an array of bytes.
   */
  final static byte[] decode(String str) {
    // Initialize an array of chars and its length.
    char[] input = str.toCharArray();
    // A null str throws NullPointerException in toCharArray above, before this length check.
    int length   = input.length;

    // Make sure the length is a multiple of 4.
    if(length % 4 != 0) {
      throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    }

    // Trim any ending '=' padding off the input (length).
    while(length > 0 && input[length -1] == '=') {
      // This strips every trailing '=', not just two. "QUJDRA==" leaves length 6 and olen 6*3/4 =
      // 4 bytes.
      length--;
    }

    // The output length.
    int olen = (length * 3) / 4;

    // Setup our final output buffer.
    byte[] output = new byte[olen];

    // Loop through the input converting into bytes.
    for(int in = 0, out = 0; in < length; ) {
      // Grab the input chars.
      char c0 = input[in++];
      // Only length was trimmed, so this index still lies inside the array. "A===" reads '=' here
      // and is rejected by the table check below.
      char c1 = input[in++];
      // 'A' maps to 0, so a missing character adds only zero bits.
      char c2 = in < length ? input[in++] : 'A';
      char c3 = in < length ? input[in++] : 'A';

      // Run sanity check.
      if(c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }

      byte b0 = decodeTable[c0];
      byte b1 = decodeTable[c1];
      byte b2 = decodeTable[c2];
      byte b3 = decodeTable[c3];

      if(b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }

      // Calculate our output of the bytes
      int o0 = (b0 << 2) | (b1 >>> 4);
      int o1 = ((b1 & 0xF) << 4) | (b2 >>> 2);
      int o2 = ((b2 & 3) << 6) | b3;
      output[out++] = (byte) o0;
      
      // Write output but watch for running past end of output array.
      if(out < olen) {
        output[out++] = (byte) o1;
      }
      if(out < olen) {
        output[out++] = (byte) o2;
      }
    }

    return output;
  }
  
  //  //////////////////////////////////////////////////////////
  //  Instance methods.
  /**
   * Circumvent object instantiation.
   */
  private Base64Codec() {
  }
}
