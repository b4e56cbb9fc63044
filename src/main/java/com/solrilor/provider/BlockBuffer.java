/*
 * Cuts appended bytes into fixed-size blocks. append fills a pending block in fOut and queues each
 * block it completes in FIFO order, while the next* methods take queued blocks off the front.
 * Bytes of a block that is not yet full stay pending and are not returned.
 */
package com.solrilor.provider;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

class BlockBuffer
{

	private LinkedList fBufferedData;

	private int fBlockSize;

	/**
	 * Counts the bytes already in the pending block, from 0 to fBlockSize - 1 between calls.
	 */
	private int fBlockPointer =0;

	private ByteArrayOutputStream fOut;

	BlockBuffer( int blockSize)
	{
		fBlockSize= blockSize;
		fBufferedData=new LinkedList();
		fOut=new ByteArrayOutputStream();
	}


	void append( byte[] input)
	{	
		int inputPointer=0;

		int bytesLeft = input.length;
		while( bytesLeft>0 && bytesLeft!=0)
		{
			// Input that exactly fills the block takes the else branch, so a full block never
			// stays pending. For example, with block size 8, pointer 5 and 10 new bytes, 3 bytes
			// complete a block and the other 7 stay pending with pointer 7.
			if(fBlockPointer+bytesLeft< fBlockSize)
			{
				//no need for more than one block
				fOut.write( input, inputPointer, bytesLeft);
				inputPointer+=bytesLeft;
				fBlockPointer+=bytesLeft;

			}	
			else
			{
				//we have enough bytes to add at least a block!

				int bytesToWrite = fBlockSize-fBlockPointer;

				if(bytesToWrite<0)
					System.out.println("bytesToWrite NEGATIVE");
				
				fOut.write(input, inputPointer, bytesToWrite);
				inputPointer+=bytesToWrite;	
				fBlockPointer+=bytesToWrite;

				//add the block to the list
				fBufferedData.add( fOut.toByteArray().clone() );
				
				//reset the stuff
				fOut= new ByteArrayOutputStream();	
				fBlockPointer=0;
			}
			bytesLeft=input.length-inputPointer;
		}
	}

	boolean moreBlocks()
	{
		if(fBufferedData.size()>0)
			return true;
		return false;
	}

	boolean moreThanOneBlock()
	{
		if(fBufferedData.size()>1)
			return true;
		return false;
	}


	int blocksAvailable()
	{
		return fBufferedData.size();
	}

	byte[] nextBlock()
	{
		return (byte[]) fBufferedData.removeFirst();		
	}

	/**
	 * Takes numBlocks queued blocks from the front. Asking for more than are queued makes
	 * removeFirst throw, and 0 gives an empty array.
	 */
	byte[] nextBlocks(int numBlocks)
	{

		byte[] result = new byte[numBlocks*fBlockSize];

		for(int i=0;i<numBlocks;i++ )
		{
			byte[] currentBlock = (byte[])fBufferedData.removeFirst();
			
			System.arraycopy(currentBlock, 0, result, i*fBlockSize, currentBlock.length);
		}
		return result;
	}

	/**
	 * Returns a value from 1 to fBlockSize: an empty pending block gives the full size, never 0.
	 */
	int bytesLeftInCurrentBlock()
	{
		return fBlockSize-fBlockPointer;
	}

}
