/*
 * Groups named short constants whose values equal their numeric suffix, in six runs: 1 to 6, 31 to
 * 43, 61 to 81, 101 to 103, 111 and 200 to 205. The class holds only static final fields, so the
 * values are compile-time constants copied into each class that reads them, and a change here
 * reaches those classes only when they are rebuilt. Every value fits in a short, but 200 to 205
 * lie outside a signed byte, so a byte cast would change their sign: 200 becomes -56.
 */
package aldavel;

/**
 * No constructor is declared, so Java supplies a public default one; an instance would carry no
 * state.
 */
public final class MessageCodes
{
  public static final short MSG_CODE_1 = 1;
  public static final short MSG_CODE_2 = 2;
  public static final short MSG_CODE_3 = 3;
  public static final short MSG_CODE_4 = 4;
  public static final short MSG_CODE_5 = 5;
  public static final short MSG_CODE_6 = 6;
  public static final short MSG_CODE_31 = 31;
  public static final short MSG_CODE_32 = 32;
  public static final short MSG_CODE_33 = 33;
  public static final short MSG_CODE_34 = 34;
  public static final short MSG_CODE_35 = 35;
  public static final short MSG_CODE_36 = 36;
  public static final short MSG_CODE_37 = 37;
  public static final short MSG_CODE_38 = 38;
  public static final short MSG_CODE_39 = 39;
  public static final short MSG_CODE_40 = 40;
  public static final short MSG_CODE_41 = 41;
  public static final short MSG_CODE_42 = 42;
  public static final short MSG_CODE_43 = 43;
  public static final short MSG_CODE_61 = 61;
  public static final short MSG_CODE_62 = 62;
  public static final short MSG_CODE_63 = 63;
  public static final short MSG_CODE_64 = 64;
  public static final short MSG_CODE_65 = 65;
  public static final short MSG_CODE_66 = 66;
  public static final short MSG_CODE_67 = 67;
  public static final short MSG_CODE_68 = 68;
  public static final short MSG_CODE_69 = 69;
  public static final short MSG_CODE_70 = 70;
  public static final short MSG_CODE_71 = 71;
  public static final short MSG_CODE_72 = 72;
  public static final short MSG_CODE_73 = 73;
  public static final short MSG_CODE_74 = 74;
  public static final short MSG_CODE_75 = 75;
  public static final short MSG_CODE_76 = 76;
  public static final short MSG_CODE_77 = 77;
  public static final short MSG_CODE_78 = 78;
  public static final short MSG_CODE_79 = 79;
  public static final short MSG_CODE_80 = 80;
  public static final short MSG_CODE_81 = 81;
  public static final short MSG_CODE_101 = 101;
  public static final short MSG_CODE_102 = 102;
  public static final short MSG_CODE_103 = 103;
  public static final short MSG_CODE_111 = 111;
  public static final short MSG_CODE_200 = 200;
  public static final short MSG_CODE_201 = 201;
  public static final short MSG_CODE_202 = 202;
  public static final short MSG_CODE_203 = 203;
  public static final short MSG_CODE_204 = 204;
  public static final short MSG_CODE_205 = 205;
}
