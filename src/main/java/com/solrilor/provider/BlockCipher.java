/*
 * Implements the JCE cipher SPI for a block cipher whose block transforms are done over a channel.
 * engineSetMode and engineSetPadding pick a mode class and a padding before engineInit, which
 * checks the operation mode, key and IV and then calls initialise to build the mode engine, a
 * fresh BlockBuffer and a reopened channel. Update and final calls copy input into the buffer and
 * pass completed blocks on. A HardwareCipherModeEngine gets many blocks in one channel call, while
 * other engines go block by block through preProcess, the channel and postProcess. Decryption with
 * padding holds the last block back until engineDoFinal can unpad it, and each final call
 * reinitialises the object so it can be reused.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Mech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public abstract class BlockCipher extends CipherType{

	protected int fBlockSize;

	/**
	 * PKCS5 padding applies until engineSetPadding replaces it.
	 */
	protected PaddingType fPaddingType= new PKCS5Padding( fBlockSize);

	protected byte[] fIV;

	/**
	 * Holds the mode class chosen by engineSetMode; initialise turns it into cipherModeEngine.
	 */
	protected Class cipherMode = ECBCipherMode.class;

	protected CipherModeEngine cipherModeEngine;

	/**
	 * Created only in initialise, so engineGetOutputSize, engineUpdate and engineDoFinal all need
	 * an earlier engineInit.
	 */
	protected BlockBuffer fBlockBuffer;

	protected int engineGetBlockSize()
	{
		return fBlockSize;		
	}


	/**
	 * Returns the stored array itself. After a CBC encrypt or wrap init without an IV, it holds
	 * the IV that the channel produced.
	 */
	protected byte[] engineGetIV()
	{
		return fIV;		
	}


	/**
	 * Names match case-insensitively. Only engines built by a later engineInit are affected,
	 * because initialise is what reads cipherMode.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException 
	{
		if(mode.equalsIgnoreCase("CBC"))
			cipherMode = CBCCipherMode.class;
		else if(mode.equalsIgnoreCase("CFB"))
				cipherMode = CFBCipherMode.class;
		else if(mode.equalsIgnoreCase("CTR"))
				cipherMode = CTRCipherMode.class;
		else if(mode.equalsIgnoreCase("ECB"))
				cipherMode = ECBCipherMode.class;
		else if(mode.equalsIgnoreCase("OFB"))
			cipherMode = OFBCipherMode.class;
		else throw new NoSuchAlgorithmException("solriLor Cipher does not support" + mode +" mode");
	}


	/**
	 * Each padding is built with the current fBlockSize, and the PKCS5 and PKCS7 names both map to
	 * PKCS5Padding.
	 */
	protected void engineSetPadding(String padding) throws NoSuchPaddingException 
	{
		if(padding.equalsIgnoreCase("ANSIX923")|| padding.equalsIgnoreCase("ANSIX923Padding")|| padding.equalsIgnoreCase("X9.23")|| padding.equalsIgnoreCase("X9.23Padding")|| padding.equalsIgnoreCase("X923")|| padding.equalsIgnoreCase("X923Padding"))	      
			fPaddingType= new ANSIX923Padding(fBlockSize);
		else if(padding.equalsIgnoreCase("ISO10126")|| padding.equalsIgnoreCase("ISO10126Padding")|| padding.equalsIgnoreCase("ISO10126-2")|| padding.equalsIgnoreCase("ISO10126-2Padding"))	      
			fPaddingType= new ISO10126Padding(fBlockSize);

		else if(padding.equalsIgnoreCase("ISO7816")|| padding.equalsIgnoreCase("ISO7816Padding")|| padding.equalsIgnoreCase("ISO7816-4")|| padding.equalsIgnoreCase("ISO7816-4Padding"))	      
			fPaddingType= new ISO7816Padding(fBlockSize);

		else if(padding.equalsIgnoreCase("None")||padding.equalsIgnoreCase("NoPadding"))
			fPaddingType= new NoPadding(fBlockSize);
		else if(padding.equalsIgnoreCase("PKCS5")|| padding.equalsIgnoreCase("PKCS#5")|| padding.equalsIgnoreCase("PKCS5Padding")|| padding.equalsIgnoreCase("PKCS7")|| padding.equalsIgnoreCase("PKCS#7")|| padding.equalsIgnoreCase("PKCS7Padding"))	  	      
			fPaddingType= new PKCS5Padding(fBlockSize);

		else if(padding.equalsIgnoreCase("ZeroByte")|| padding.equalsIgnoreCase("ZeroBytePadding"))	      
			fPaddingType= new ZeroBytePadding(fBlockSize);

		else throw new NoSuchPaddingException("solriLor Cipher does not support " + padding +" padding");
	}


	/**
	 * Returns null both when no IV is set and when the parameters cannot be obtained or
	 * initialised.
	 */
	protected AlgorithmParameters engineGetParameters()
	{
		if(fIV==null)
			return null;

		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance("IVParameters", "solriLorKM");
			params.init(fIV);
			return params;
		} catch (NoSuchAlgorithmException e) 
		{return null;}
		  catch (NoSuchProviderException e) 
		{return null;} 
		  catch (IOException e)
		{	return null;}
	}



	/**
	 * The SecureRandom argument is not passed on. A parameter error is rethrown as
	 * InvalidKeyException because this signature declares only that type.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException
	{
		try
		{
			engineInit(opmode,key,(AlgorithmParameterSpec)null,null);
		}catch (InvalidAlgorithmParameterException e)
		{
				throw new InvalidKeyException(e.getMessage());
		}
	}


	/**
	 * Only an IvParameterSpec is read from params; parameters that cannot supply one give
	 * InvalidAlgorithmParameterException.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
	throws InvalidKeyException, 
	InvalidAlgorithmParameterException
	{
		try
		{
		if(params==null)
		{
			engineInit(opmode,key,(AlgorithmParameterSpec)null,null);
		}else
		{
			AlgorithmParameterSpec ivParams = params.getParameterSpec(IvParameterSpec.class);
			engineInit(opmode,key,ivParams,null);
		}
		}catch (InvalidParameterSpecException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
	}


	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, 
	InvalidAlgorithmParameterException
	{
		if(opmode!=Cipher.ENCRYPT_MODE && opmode!=Cipher.DECRYPT_MODE && opmode!=Cipher.WRAP_MODE && opmode!=Cipher.UNWRAP_MODE)
			throw new InvalidAlgorithmParameterException("Operation mode must be Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE or Cipher.UNWRAP_MODE");

		fOpMode = opmode;
		// An IV from an earlier init is never used again.
		fIV = null;

		//get the key we want to use
		if( key instanceof nCKey)	fKey = (nCKey)key;
		else
			//import the key
			fKey = new nCImportedKey( key);

		//we only support secrect keys right now
		if( !(key instanceof SecretKey) )
			throw new InvalidKeyException("Key type must be Key.SECRET_KEY");

		// Check that the key type matches the Cipher
		
		   
		String keyAlgorithm=key.getAlgorithm();
		// The key's algorithm name must equal one of fJCEAliases, ignoring case.
		boolean matched=false;
		for(int i=0;i<fJCEAliases.length;i++)
		{
			if(keyAlgorithm.equalsIgnoreCase(fJCEAliases[i]))
				matched=true;
		}
		if(!matched)
			throw new InvalidKeyException("Key algorithm does not match Cipher algorithm");

		//check the parameters
		
		//can only use NULL as IV in ECB mode
		if( cipherMode.equals( ECBCipherMode.class ) )
		{
			// ECB rejects any parameters. CBC encrypt or wrap accepts an optional IvParameterSpec,
			// and every other mode and direction requires one.
			if(params!=null)
				throw new InvalidAlgorithmParameterException("No parameters supported in ECB mode");
		}
		else
		  if( cipherMode.equals(CBCCipherMode.class) && (fOpMode==Cipher.ENCRYPT_MODE||fOpMode==Cipher.WRAP_MODE))
		  {
			// CBC encrypt or wrap may omit the IV, and initialise then takes a new one from the channel.
			if(params!=null)
			    if(!(params instanceof IvParameterSpec))
			       throw new InvalidAlgorithmParameterException("Only IVParameterSpec parameters are supported");
			    else
			    	fIV= ((IvParameterSpec) params).getIV();			    	
		  }
		  else
		  {
		    if(params==null)
			    throw new InvalidAlgorithmParameterException("IVParameterSpec parameters must be provided in decrypt or unwrap mode");
			  
		    if(!(params instanceof IvParameterSpec))
		      throw new InvalidAlgorithmParameterException("Only IVParameterSpec parameters are supported");
		    else
		    	fIV= ((IvParameterSpec) params).getIV();        	
		  }
		// A non-null IV must be exactly one block long; with 16-byte blocks, an 8-byte IV fails
		// here.
		if(fIV!=null && fIV.length!=fBlockSize)
			throw new InvalidAlgorithmParameterException("The IV must match the Cipher block size");

		// A null padding falls back to NoPadding.
		if( fPaddingType==null) 
			fPaddingType= new NoPadding(fBlockSize);

		//setup our solriLor channel; initialise closes the one an earlier init opened
		if (fChannel == null)
			fChannel =  new Channel();

		//pre calculate what we can
		initialise();
		
		
					
	}

	/**
	 * Worked example with 16-byte blocks, an empty buffer and a padding in use: inputLen 40 gives
	 * extraData 24 and extraBlocks 1, so the size is 16 + 16 + 16 = 48. An inputLen of 10 stays
	 * inside the current block and gives 16, or 0 under NoPadding.
	 */
	protected int engineGetOutputSize(int inputLen)
	{
		if (inputLen < fBlockBuffer.bytesLeftInCurrentBlock()) return fPaddingType instanceof NoPadding ? 0 : fBlockSize;
		int extraData = inputLen - fBlockBuffer.bytesLeftInCurrentBlock();
		int extraBlocks = extraData / fBlockSize;
		int extraPadding = fPaddingType instanceof NoPadding ? 0 : fBlockSize;
		int existingBlocks = fBlockBuffer.blocksAvailable();
		return fBlockSize + extraPadding + ((extraBlocks + existingBlocks) * fBlockSize);		
	}


	/**
	 * Every check runs before any input is buffered, so a ShortBufferException leaves the cipher
	 * state unchanged.
	 */
	protected int engineUpdate(byte [] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	throws
	ShortBufferException
	{
		if (inputOffset < 0 || outputOffset < 0) throw new ShortBufferException("Encountered negative offset argument");
		if (inputLen < 0) throw new ShortBufferException("Encountered negative input length argument");
		// Every block the input completes is released, but decrypt with padding keeps the last one back.
		int blocksOut = fBlockBuffer.blocksAvailable() + (fBlockSize - fBlockBuffer.bytesLeftInCurrentBlock() + inputLen) / fBlockSize;
		if (fOpMode!=Cipher.ENCRYPT_MODE && fOpMode!=Cipher.WRAP_MODE && !(fPaddingType instanceof NoPadding) && blocksOut > 0) blocksOut--;
		// For example, with 16-byte blocks, 5 bytes pending and inputLen 30, (5 + 30) / 16 gives 2
		// blocks, so 32 bytes must fit after outputOffset.
		if (outputOffset + blocksOut * fBlockSize > output.length) throw new ShortBufferException("Insufficient output space for input");
		// A null input counts as length 0, so it passes this check only when inputOffset plus
		// inputLen is 0.
		if (inputOffset + inputLen > (input==null ? 0 : input.length)) throw new ShortBufferException("Insufficient input for input length");
		byte[] result = engineUpdate(input, inputOffset, inputLen);
		for (int i = 0; i < result.length; i++)
		{
			output[outputOffset + i] = result[i];
		}
		return result.length;		
	}


	/**
	 * Copies input[inputOffset, inputOffset + inputLen) into the buffer and returns whatever
	 * completed blocks may be released now. The first branch handles decrypt and unwrap; the code
	 * after it handles encrypt and wrap.
	 */
	protected byte[] engineUpdate(byte [] input, int inputOffset, int inputLen)
	{

		if( input==null)		
			input= new byte[0];

		if(fOpMode!=Cipher.ENCRYPT_MODE && fOpMode!=Cipher.WRAP_MODE)
		{
			//put the block into the buffer
			byte [] realInput = new byte[inputLen];
			for(int i=0;i<inputLen;i++)
			{
				realInput[i]= input[inputOffset+i];
			}	
		fBlockBuffer.append( realInput);

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		// A hardware engine gets every released block in a single cipherModeUpdate call: under
		// NoPadding that is all queued blocks, otherwise all but the last.
		if (cipherModeEngine instanceof HardwareCipherModeEngine) {
			if (fBlockBuffer.moreBlocks() && fPaddingType instanceof NoPadding) {
				return cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlocks(fBlockBuffer.blocksAvailable()));
			}			
			if (fBlockBuffer.moreThanOneBlock()) {
				// There's always a block left for DoFinal
				return cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlocks(fBlockBuffer.blocksAvailable() - 1));
			}
			// With one block queued or none, nothing can be released yet.
			return new byte[0];
		}

		// Software engines take one block per call, holding one back unless NoPadding is set.
		while( fBlockBuffer.moreThanOneBlock() || (fBlockBuffer.moreBlocks() && fPaddingType instanceof NoPadding))
		{
			try
			{
				// ByteArrayOutputStream.write does not throw here, so this catch is never reached.
				result.write( cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlock()));
			}catch( IOException e){/* SHOULD NEVER HAPPEN <HOPEFULLY> */}			
		}


		return result.toByteArray();
		}
		
		byte [] realInput = new byte[inputLen];
		for(int i=0;i<inputLen;i++)
		{
			realInput[i]= input[inputOffset+i];
		}	
	fBlockBuffer.append( realInput);

	ByteArrayOutputStream result = new ByteArrayOutputStream();

	if (cipherModeEngine instanceof HardwareCipherModeEngine) {
		// Encryption holds nothing back, because padding is added only in engineDoFinal. When no
		// block is complete, an empty array is still passed to cipherModeUpdate.
		return cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlocks(fBlockBuffer.blocksAvailable()));
	}

	while(fBlockBuffer.moreBlocks())
	{
		try
		{
			result.write( cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlock()));
		}catch( IOException e){/* SHOULD NEVER HAPPEN <HOPEFULLY> */}			
	}


	return result.toByteArray();
	}



	/**
	 * Buffers the last input, sends all but the final block as updates, and sends that final block
	 * through cipherModeFinal. Encryption pads first, while decryption unpads afterwards. Both
	 * paths end with initialise.
	 */
	protected byte[] engineDoFinal(byte [] input, int inputOffset, int inputLen)
	throws 
	IllegalBlockSizeException, 
	BadPaddingException
	{
		if( input==null)		
			input= new byte[0];

		if(fOpMode==Cipher.ENCRYPT_MODE || fOpMode==Cipher.WRAP_MODE)
		{

			try
			{
				//put the block into the buffer
				byte [] realInput = new byte[inputLen];
				for(int i=0;i<inputLen;i++)
				{
					realInput[i]= input[inputOffset+i];
				}		
			fBlockBuffer.append(realInput);

			//fill up the current block with padding
			byte[] padding = fPaddingType.getPadding(fBlockBuffer.bytesLeftInCurrentBlock());

			// Padding is requested for exactly the space left in the current block. For example,
			// with 16-byte blocks and 5 bytes pending, 11 bytes are requested; input that ends on
			// a block boundary asks for a whole block.
			fBlockBuffer.append( padding);

			ByteArrayOutputStream result = new ByteArrayOutputStream();

			// Hardware engines receive all but the last block in one call.
			if (cipherModeEngine instanceof HardwareCipherModeEngine) {
				if (fBlockBuffer.moreThanOneBlock()) {
					// There's always a block left for DoFinal
					result.write( cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlocks(fBlockBuffer.blocksAvailable() - 1)));
				}
			} else {
				while( fBlockBuffer.moreThanOneBlock())
				{
					result.write( cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlock()));	
				}
			}

			// When the buffer is empty, the final call is given an empty array.
			if( fBlockBuffer.moreBlocks())
				result.write( cipherModeFinal(cipherModeEngine, fBlockBuffer.nextBlock()));
			else
				result.write(cipherModeFinal(cipherModeEngine, new byte[0]));

			//reset the engine as we have finished now!
			initialise();

			return result.toByteArray();
			}catch( IOException e){throw new BadPaddingException("Stream error in engineDoFinal");}
		}else
		{
			try
			{
				//put the block into the buffer
				byte [] realInput = new byte[inputLen];
				for(int i=0;i<inputLen;i++)
				{
					realInput[i]= input[inputOffset+i];
				}		
			fBlockBuffer.append( realInput);
			// Any pending partial bytes mean the ciphertext is not a whole number of blocks; this
			// check runs before any block is sent.
			if (fBlockBuffer.bytesLeftInCurrentBlock() != fBlockSize)
				throw new IllegalBlockSizeException("Input length is not a multiple of the block size " + fBlockSize);

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			

      if (cipherModeEngine instanceof HardwareCipherModeEngine) {
			if (fBlockBuffer.moreThanOneBlock()) {
				// There's always a block left for DoFinal
				result.write( cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlocks(fBlockBuffer.blocksAvailable() - 1)));
			}
			} else {
			while( fBlockBuffer.moreThanOneBlock())
			{
				result.write( cipherModeUpdate(cipherModeEngine, fBlockBuffer.nextBlock()));	
			}
			}

			// With no block queued, the update loops released nothing either, so the result is
			// empty and no final call is made.
			if( fBlockBuffer.moreBlocks())
			{
				//only the last block carries the padding
				byte[] decrypted = cipherModeFinal(cipherModeEngine, fBlockBuffer.nextBlock());
				result.write( fPaddingType.unpad(decrypted));
			}

			//reset the engine as we have finished now!
			initialise();

			return result.toByteArray();
			}catch( IOException e){throw new BadPaddingException("Stream error in engineDoFinal");}
		}
	}

	/**
	 * Hardware engines get the whole array in one channel call. Other engines have it split into
	 * fBlockSize chunks: preProcess turns each chunk into what the channel sees, and postProcess
	 * turns the channel output into the output block, so the engine carries chaining or counter
	 * state from block to block.
	 */
	private byte[] cipherModeUpdate(CipherModeEngine engine, byte[] input)  {

		byte[] result;

		if (engine instanceof HardwareCipherModeEngine) {
			result = submitUpdateToChannel( input);
		} else {
			ByteArrayOutputStream tempResult = new ByteArrayOutputStream();
			for(int i=0;i<input.length;i+=fBlockSize)
			{
				byte[] nextBlock = new byte[fBlockSize];
				try
				{
					// Callers pass whole blocks taken from BlockBuffer, so each chunk is a full
					// block.
					System.arraycopy(input,i,nextBlock,0,fBlockSize);
				}catch( ArrayIndexOutOfBoundsException e) {}

				byte[] preProcessed = engine.preProcess( nextBlock);

				byte[] nextBlockResult = submitUpdateToChannel( preProcessed);

				// post process this result ready to add to the result
				byte[] postProcessed = engine.postProcess( nextBlockResult);
				try {
					tempResult.write( postProcessed);
				} catch (IOException e) {}
			}

			result = tempResult.toByteArray();
		}

		return result;
	}

	/**
	 * Works like cipherModeUpdate, except that the last chunk goes to submitFinalToChannel. With
	 * empty input, the software loop submits nothing, while a hardware engine still gets a final
	 * call.
	 */
	private byte[] cipherModeFinal( CipherModeEngine engine, byte[] input)  {

		byte[] result;

		if (engine instanceof HardwareCipherModeEngine) {
			result = submitFinalToChannel(input);
		} else {
			ByteArrayOutputStream tempResult = new ByteArrayOutputStream();
			for(int i=0;i<input.length;i+=fBlockSize)
			{
				byte[] nextBlock = new byte[fBlockSize];
				System.arraycopy(input,i,nextBlock,0,fBlockSize);
				byte[] preProcessed = engine.preProcess( nextBlock);
				byte[] nextBlockResult;
				//we need to know if we are at the last block in the stream!
				if( i+fBlockSize>=input.length)
					nextBlockResult = submitFinalToChannel( preProcessed);
				else
					nextBlockResult = submitUpdateToChannel( preProcessed);
				// post process this result ready to add to the result
				byte[] postProcessed = engine.postProcess( nextBlockResult);
				try {
					tempResult.write( postProcessed);
				} catch (IOException e) {}
			}
		result = tempResult.toByteArray();
		}

		return result;
	}

	/**
	 * Prints debug output: the length on one line, then each byte as a signed decimal followed by
	 * ", ", inside brackets with no newline at the end.
	 */
	static void printArray(byte[] array)
	{
		if(array==null)
		{
			System.out.println("NULL");
			return;
		}
		System.out.println(array.length +": ");
		System.out.print("[");
		for(int i=0;i<array.length;i++)
		{
			System.out.print(array[i] + ", ");
		}
		System.out.print("]");
	}




	/**
	 * All size checks run before anything is buffered or sent, so a ShortBufferException leaves
	 * the cipher state unchanged.
	 */
	protected int engineDoFinal(byte [] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	throws
	ShortBufferException, 
	IllegalBlockSizeException,
	BadPaddingException
	{
		if (inputOffset < 0 || outputOffset < 0) throw new ShortBufferException("Encountered negative offset argument");
		if (inputLen < 0) throw new ShortBufferException("Encountered negative input length argument");
		// Room for every block left, and in encrypt with padding for the padding block too.
		int blocksOut = fBlockBuffer.blocksAvailable() + (fBlockSize - fBlockBuffer.bytesLeftInCurrentBlock() + inputLen) / fBlockSize;
		// For example, with 16-byte blocks, 5 bytes pending and inputLen 11 under padding, one
		// filled block plus the padding block need 32 bytes of output.
		if ((fOpMode==Cipher.ENCRYPT_MODE || fOpMode==Cipher.WRAP_MODE) && !(fPaddingType instanceof NoPadding)) blocksOut++;
		if (outputOffset + blocksOut * fBlockSize > output.length) throw new ShortBufferException("Insufficient output space for input");
		if (inputOffset + inputLen > (input==null ? 0 : input.length)) throw new ShortBufferException("Insufficient input for input length");
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		for (int i = 0; i < result.length; i++)
		{
			output[outputOffset + i] = result[i];
		}
		return result.length;		
	}

	/**
	 * Rebuilds the mode engine and buffer and reopens the channel for fOpMode, fKey and fIV.
	 * engineInit calls it, and so does every engineDoFinal.
	 */
	private void initialise() {
		// work out the cipher mode engine
		if (cipherMode == CBCCipherMode.class) {
			cipherModeEngine = new CBCCipherMode(fOpMode);
		} else if (cipherMode == CFBCipherMode.class) {
			cipherModeEngine = new CFBCipherMode(fOpMode, fIV);
		} else if (cipherMode == CTRCipherMode.class) {
			cipherModeEngine = new CTRCipherMode(fOpMode, fIV, fBlockSize);
		} else if (cipherMode == ECBCipherMode.class) {
			cipherModeEngine = new ECBCipherMode(fOpMode);						
		} else if (cipherMode == OFBCipherMode.class) {
			cipherModeEngine = new OFBCipherMode(fOpMode, fIV);		
		} else {
			// An unknown mode only prints a message; cipherModeEngine keeps its earlier value.
			System.out.println("Unknown cipher mode!");
		}
		
		// A fresh buffer drops any bytes left over from an earlier operation.
		fBlockBuffer=new BlockBuffer( fBlockSize);

		//channelClose
		fChannel.close();

		//We need the correct mech string for nCore csp
		String channelModeName = cipherModeEngine.getCipherModeNFMech();
		// The mechanism name is the algorithm name, the engine's mode name and the padding's name,
		// joined in that order.
		String channelMech = fNFJavaAlgorithm + channelModeName + fPaddingType.getPaddingNFMech();

		//work out whether we need encrypt or decrypt nfMech
		int channelMode;
		// Wrap uses the encrypt direction and unwrap the decrypt direction.
		if (fOpMode == Cipher.ENCRYPT_MODE || fOpMode == Cipher.WRAP_MODE) {
			channelMode = cipherModeEngine.getChannelModeEncryptNFMech();
		} else {
			channelMode = cipherModeEngine.getChannelModeDecryptNFMech();
		}

		//channelOpen
		byte[] newIV = fChannel.open(M_Mech.toInt(channelMech),channelMode,fKey.getKeyID(), cipherMode == CBCCipherMode.class ? fIV : null);
		// Only CBC passes an IV to open. An IV coming back is stored so that engineGetIV can
		// report it, but one coming back after an IV was supplied raises a RuntimeException.
		if (newIV != null) {
			if (fIV != null) {
				throw new RuntimeException("Received IV from channelOpen when submitted an IV");
			}
			fIV = newIV;
		}
	}

}
