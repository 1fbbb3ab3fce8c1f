/*
 * Obscures a string in a way that can be reversed. Encrypt shifts each character by a random
 * offset and stores that offset beside it, interleaves the pairs, and adds one leading character.
 * Decrypt drops the leading character, undoes the interleave and subtracts each recovered offset.
 */
package com.belvotix.ecomes.server;

import java.util.Random;

public class Encryption
{
	//====================================================
	//Private property
	//====================================================
	private Random rand = new Random();


	int getOffset(int iASCIIValue)
	{

		int i = 0;
		int iTmp;

		do
		{

			// Tries up to 100 random offsets in 0..50 and keeps the first that makes the shifted
			// code a digit or letter and keeps 122-offset outside 91..96; otherwise it falls back
			// to a fixed offset.
			int iOffset = Math.round(rand.nextFloat()*50);
			iTmp = iASCIIValue + iOffset;
			int iReverseASCIIValue = 122 - iOffset;

			// the shifted char must be a digit or letter, the reverse char must not fall between 'Z' and 'a'
			if(iTmp < 48 || (iTmp > 57 && iTmp < 65) ||
				(iTmp > 90 && iTmp < 97) ||
				iTmp > 122 ||
				(iReverseASCIIValue > 90 && iReverseASCIIValue < 97))
				i++;
			else
				return iOffset;
		}while(i <100);


		if(iTmp < 48)
		{
			return 'B';
		}
		else
		{
			if (iASCIIValue  == 122)
				return 0;
			else
				return 1;
		}
	}
	
	String Encrypt(String strSource)
	{
		int iChar=0;
		String strTmp = "";

		for(int i=0; i<strSource.length(); i++){
			iChar = strSource.charAt(i);
			int iOffset = getOffset(iChar);
			iChar += iOffset;
			// Each source character becomes a pair: 'a' (97) with offset 3 gives 'd' (100) then
			// 'w' (119), and Decrypt recovers 100-(122-119)=97.
			strTmp = strTmp + (char)(iChar)+(char)(122-iOffset);
		}

		String strMixdString="";
		// Takes even positions front to back and odd positions back to front, so Decrypt's
		// identical loop restores the order.
		for (int i=0; i < strTmp.length()/2; i++){
			char cChar1 = strTmp.charAt(2*i);
			char cChar2 = strTmp.charAt(strTmp.length() - 2*i- 1);
			strMixdString = strMixdString+cChar1+cChar2;
		}

		if(iChar==0) {
			iChar=110;
		}

		return (char)iChar + strMixdString;
	}

	String Decrypt(String strSource)
	{
		String strTmp="";

		if(strSource.length()==0)
			return strTmp;
		strSource = strSource.substring(1);
		
		char cChar1, cChar2;
		for (int i=0; i < strSource.length()/2; i++){
			cChar1 = strSource.charAt(2*i);
			cChar2 = strSource.charAt(strSource.length() - 2*i- 1);
			strTmp = strTmp+cChar1+cChar2;
		}

		strSource=strTmp;
		strTmp="";
		for(int i=0; i<strSource.length()/2; i++)
		{
			cChar1=(char)(strSource.charAt(2*i)-(122-strSource.charAt(2*i+1)));
			strTmp = strTmp + cChar1;
		}
		return strTmp;
	}
}
