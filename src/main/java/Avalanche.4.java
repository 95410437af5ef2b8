import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import org.joml.Vector3f;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PSurfaceJOGL;

public class Avalanche extends PApplet
{
	
	ArrayList<Vertex> vertices;
	ArrayList<Face> faces;
	HashMap<String,Material> materials;
	int curNormalIndex;
	int curTextureIndex;
	
	
	class Vertex 
	{
		float x;
		float y;
		float z;
		boolean selected;
		
		Vertex(float inX, float inY, float inZ)
		{
			x=inX;
			y=inY;
			z=inZ;
			selected=false;
		}
	}
	
	class VertexRecord
	{
		Vertex v;
		boolean hasNormal;	boolean hasTexture;
		float nx;	float ny;	float nz;
		float tx;	float ty;	
		
		VertexRecord(Vertex vIn)
		{
			v=vIn;
			hasNormal=false;
			hasTexture=false;
		}
		
		public void setNormal(float inNx, float inNy, float inNz)
		{
			hasNormal=true;
			nx=inNx;	ny=inNy;	nz=inNz;
		}
		
		public void setTexture(float inTx, float inTy)
		{
			hasTexture=true;
			tx=inTx;	ty=inTy;
		}
		
	}
	
	class Face 
	{
		VertexRecord v1;
		VertexRecord v2;
		VertexRecord v3;
		boolean selected;
		Material m;
		
		Face(Vertex inV1, Vertex inV2, Vertex inV3)
		{
			v1 = new VertexRecord(inV1);
			v2 = new VertexRecord(inV2);
			v3 = new VertexRecord(inV3);
			
			selected=false;
			m=null;
		}
		
		Face(VertexRecord inV1, VertexRecord inV2, VertexRecord inV3)
		{
			v1 = inV1;
			v2 = inV2;
			v3 = inV3;
			
			selected=false;
		}
		
		Face(VertexRecord inV1, VertexRecord inV2, VertexRecord inV3, Material mIn)
		{
			v1 = inV1;
			v2 = inV2;
			v3 = inV3;
			
			m=mIn;
			selected=false;
		}
	}
	
	public Vector3f faceNormal(Face f)
	{
		Vector3f e1 = new Vector3f(f.v2.v.x - f.v1.v.x, f.v2.v.y - f.v1.v.y, f.v2.v.z - f.v1.v.z);
		Vector3f e2 = new Vector3f(f.v3.v.x - f.v2.v.x, f.v3.v.y - f.v2.v.y, f.v3.v.z - f.v2.v.z);
		
		Vector3f n = new Vector3f ( e1.y*e2.z - e1.z*e2.y,  e1.z*e2.x - e1.x*e2.z,  e1.x*e2.y - e1.y*e2.x );
		n.normalize();

		return n;
	}
	
	public void toggleNormals()
	{
		for (int i=0; i<faces.size(); i++)
		{
			Face f = faces.get(i);
			if (f.selected)
			{ 
				if (f.v1.hasNormal)
				{
					f.v1.hasNormal=f.v2.hasNormal=f.v3.hasNormal=false;
				} 
				else
				{
					Vector3f n = faceNormal(f);
					f.v1.setNormal(n.x, n.y, n.z);
					f.v2.setNormal(n.x, n.y, n.z);
					f.v3.setNormal(n.x, n.y, n.z);
				}
			}
		}
	}
	
	
	class Material
	{
		String name;
		Vector3f Ka; 
		Vector3f Kd;
		Vector3f Ks;
		PImage texture_diffuse;
		
		Material(String nameIn)
		{
			name=nameIn;
			
			Ka = new Vector3f();
			Kd = new Vector3f();
			Ks = new Vector3f();
			
			texture_diffuse=null;
		}

	}
	
	public void openFile(PApplet applet)
	{
		
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) 
				{
				}
				MyFileChooser chooser = new MyFileChooser();
				
				int returnVal = chooser.showOpenDialog(((PSurfaceJOGL) applet.getSurface()).getComponent());
				
				if(returnVal == JFileChooser.APPROVE_OPTION) 
				{
					File f = chooser.getSelectedFile();
					
	                String ext = "";
	                int i = f.getAbsolutePath().lastIndexOf('.');
	                if (i > 0) 
	                {
	                    ext = f.getAbsolutePath().substring(i+1);
	                }
					if (ext.equals("fbx")) loadFbx(f);
					else if (ext.equals("stl")) loadBinaryStl(f);
					else
					{	
						try
						{
							Scanner scanner = new Scanner( f );
							String line=null;
							
							int startingCount=vertices.size();
							ArrayList<Vector3f> normals = new ArrayList<Vector3f>();
							ArrayList<Vector3f> textureIndices = new ArrayList<Vector3f>();
							
							Material curMaterial=null;
							
							while (scanner.hasNextLine())
							{
								line = scanner.nextLine();
								String tokens[] = splitTokens(line, " ");
								if ((tokens.length==0)||(tokens[0].equals("#")))
								{ 
								}
								else 
								{
									if (tokens[0].equals("o")) // object name
									{ 
									}
									
									if (tokens[0].equals("mtllib"))
									{
										loadMaterials(f.getParent() + "\\" + tokens[1]);
									}
									
									if (tokens[0].equals("usemtl"))
									{
										curMaterial=materials.get(tokens[1]);
									}
									
									if (tokens[0].equals("v"))
									{
										float x = parseFloat(tokens[1]);
										float y = parseFloat(tokens[2]);
										float z = parseFloat(tokens[3]);
										Vertex v=new Vertex(x,y,z);
										vertices.add(v);
									}
									
									if (tokens[0].equals("vn"))
									{
										float x = parseFloat(tokens[1]);
										float y = parseFloat(tokens[2]);
										float z = parseFloat(tokens[3]);
										normals.add( new Vector3f(x,y,z) );
									}
									
									if (tokens[0].equals("vt"))
									{
										float x = parseFloat(tokens[1]);
										float y = parseFloat(tokens[2]);
										textureIndices.add( new Vector3f(x,y,0) );
									}
									
									if (tokens[0].equals("f"))
									{
										if (tokens.length==4) // triangle
										{
											VertexRecord v1 = vertexHelper(tokens[1], startingCount, textureIndices, normals);
											VertexRecord v2 = vertexHelper(tokens[2], startingCount, textureIndices, normals);
											VertexRecord v3 = vertexHelper(tokens[3], startingCount, textureIndices, normals);
											
											faces.add( new Face(v1,v2,v3,curMaterial));
										} 
										else if (tokens.length==5) // quad - turned into 2 triangles
										{
											VertexRecord v1 = vertexHelper(tokens[1], startingCount, textureIndices, normals);
											VertexRecord v2 = vertexHelper(tokens[2], startingCount, textureIndices, normals);
											VertexRecord v3 = vertexHelper(tokens[3], startingCount, textureIndices, normals);
											VertexRecord v4 = vertexHelper(tokens[4], startingCount, textureIndices, normals);
											
											faces.add( new Face(v1,v2,v3,curMaterial));
											faces.add( new Face(v1,v3,v4,curMaterial));
										}
									}
								}
							}
							
							println("read: "+vertices.size()+" , "+textureIndices.size()+" , "+normals.size());
							
							scanner.close();
						}
						
						catch (IOException ex)
						{
							print("exception " + ex);
				   			ex.printStackTrace();
						}
					
					}
					
					resetMaterials();
				}
			}
		});
	}
	
	class MyFileChooser extends JFileChooser
	{
		protected JDialog createDialog(Component parent) throws HeadlessException 
		{
            final JDialog dialog = super.createDialog(parent);
            dialog.setAlwaysOnTop(true);
            new Timer().schedule(new TimerTask() 
            {
                @Override
                public void run() 
                {
                    dialog.toFront();
                }
            }, 100);
            return dialog;
		}
	}
	
	public String vertexRecordHelper(VertexRecord vr)
	{
		String result = "" + (vertices.indexOf(vr.v)+1);
		
		if (vr.hasTexture)
		{
			result = result + "/" + (curTextureIndex+1);
			curTextureIndex++;
		} 
		else if ( (!vr.hasTexture) && (vr.hasNormal) )
		{
			result = result + "/";
		}
		
		if (vr.hasNormal)
		{
			result = result + "/" + (curNormalIndex+1); 
			curNormalIndex++;
		}
		
		return result;
	}

	public void saveFile(PApplet applet)
	{
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) 
				{
				}
				MyFileChooser chooser = new MyFileChooser();
				
				int returnVal = chooser.showSaveDialog(((PSurfaceJOGL) applet.getSurface()).getComponent());
				if(returnVal == JFileChooser.APPROVE_OPTION) 		
				{
					File f = chooser.getSelectedFile();
		            String ext = "";
		            int ie = f.getAbsolutePath().lastIndexOf('.');
		            if (ie > 0) 
		            {
		                ext = f.getAbsolutePath().substring(ie+1);
		            }
					if (ext.equals("stl")) 
					{
						saveBinaryStl(f);
					}
					else // save OBJ by default
					{
						PrintWriter pw = createWriter(f.getAbsolutePath());
						if (materials.size()>0) // write materials library; it's in the same folder as the .obj file
						{
							String s = f.getAbsolutePath();
							int ii = s.lastIndexOf('.');
			                if (ii > 0) 
			                {
			                    s = s.substring(0,ii);
			                }
							PrintWriter pwMaterials = createWriter(s+".mtl");
							
							Iterator<Material> mv = materials.values().iterator();
							while(mv.hasNext())
							{
								Material m = mv.next();
								pwMaterials.println("newmtl "+m.name);
								pwMaterials.println("Ka "+m.Ka.x+" "+m.Ka.y+" "+m.Ka.z);
								pwMaterials.println("Kd "+m.Kd.x+" "+m.Kd.y+" "+m.Kd.z);
								pwMaterials.println("Ks "+m.Ks.x+" "+m.Ks.y+" "+m.Ks.z);
								if (m.texture_diffuse!=null)
								{
									String imgName = s+"_"+m.name+"_diffuse.png";
									m.texture_diffuse.save(imgName);
									pwMaterials.println("map_Kd "+new File(imgName).getName());
								} 
							}
							pwMaterials.flush();
							pwMaterials.close();
						
							pw.println("mtllib "+(new File(s+".mtl")).getName());
						}
						
						// vertices
						for (int i=0; i<vertices.size(); i++)
						{
							Vertex v = vertices.get(i);
							pw.println("v "+v.x+" "+v.y+" "+v.z);
						}
							
						pw.println("");
						
						// normals
						for (int i=faces.size()-1;i>=0;i--)
						{
							Face f2 = faces.get(i);
							if (f2.v1.hasNormal) pw.println("vn "+f2.v1.nx+" "+f2.v1.ny+" "+f2.v1.nz);
							if (f2.v2.hasNormal) pw.println("vn "+f2.v2.nx+" "+f2.v2.ny+" "+f2.v2.nz);
							if (f2.v3.hasNormal) pw.println("vn "+f2.v3.nx+" "+f2.v3.ny+" "+f2.v3.nz);
						}
						
						pw.println("");
						
						// textures
						for (int i=faces.size()-1;i>=0;i--)
						{
							Face f2 = faces.get(i);
							if (f2.v1.hasTexture) pw.println("vt "+f2.v1.tx+" "+f2.v1.ty);
							if (f2.v2.hasTexture) pw.println("vt "+f2.v2.tx+" "+f2.v2.ty);
							if (f2.v3.hasTexture) pw.println("vt "+f2.v3.tx+" "+f2.v3.ty);
						}
						
						curNormalIndex=0; curTextureIndex=0;
						
						String curMatName = "";
						
						// faces
						for (int i=faces.size()-1;i>=0;i--)
						{
							Face f2 = faces.get(i);
							
							if ( (f2.m!=null) && (!f2.m.name.equals(curMatName)) )
							{
								curMatName = f2.m.name;
								
								pw.println("usemtl "+f2.m.name);
								
							}
							
							pw.println("f "+vertexRecordHelper(f2.v1)+" "+vertexRecordHelper(f2.v2)+" "+vertexRecordHelper(f2.v3));
						}
						
						pw.flush();
						pw.close();
					}
				}
			}
		});
	}

	public void saveBinaryStl(File f)
	{
		try 
		{
			FileOutputStream fos = new FileOutputStream(f);
			
			// 80-character header plus 4-byte triangle count
			
			fos.write("Armas V1.0 STL Export".getBytes());
			fos.write(new byte[59]);
			
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(faces.size());
			
			fos.write(bb.array());
			
			// each triangle/face
			
			for (int i=0; i<faces.size(); i++)
			{
				Face face = faces.get(i);
				
				bb = ByteBuffer.allocate(50);
				
				bb.order(ByteOrder.LITTLE_ENDIAN);
				
				bb.putFloat( (face.v1.hasNormal) ? (face.v1.nx):(0) );
				bb.putFloat( (face.v1.hasNormal) ? (face.v1.ny):(0) );
				bb.putFloat( (face.v1.hasNormal) ? (face.v1.nz):(0) );
				
				bb.putFloat(face.v1.v.x);
				bb.putFloat(face.v1.v.y);
				bb.putFloat(face.v1.v.z);
				
				bb.putFloat(face.v2.v.x);
				bb.putFloat(face.v2.v.y);
				bb.putFloat(face.v2.v.z);
				
				bb.putFloat(face.v3.v.x);
				bb.putFloat(face.v3.v.y);
				bb.putFloat(face.v3.v.z);
				
				bb.putShort((short)0);
				
				fos.write(bb.array());
			}
			
			fos.flush();
			fos.close();
		} 
		catch (Exception e) 
		{

		} 
	}
	
	public void loadBinaryStl(File f)
	{
		try 
		{
			RandomAccessFile aFile = new RandomAccessFile(f.getAbsolutePath(), "r");
			FileChannel inChannel = aFile.getChannel();
			MappedByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.load(); 
			
			// 80-character header plus 4-byte triangle count
			
			byte[] header = new byte[80];
			buffer.get(header);
			int numTris = buffer.getInt();
			println("STL numTris = "+numTris);
			
			// each triangle/face
			for (int i=0; i<numTris; i++)
			{
				Vector3f n = new Vector3f(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				
				Vertex v1 = new Vertex(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				Vertex v2 = new Vertex(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				Vertex v3 = new Vertex(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				
				buffer.getShort(); // attribute byte count, skipped
				
				vertices.add(v1);
				vertices.add(v2);
				vertices.add(v3);
			
				Face face = new Face(v1, v2, v3);
				faces.add(face);
				
				// should regenerate normals here but instead just copy the loaded normal into all three vertices
				
				face.v1.setNormal(n.x, n.y, n.z);
				face.v2.setNormal(n.x, n.y, n.z);
				face.v3.setNormal(n.x, n.y, n.z);
			}
			
			buffer.clear();
			
			inChannel.close();
			aFile.close();
		} 
		catch (Exception e) 
		{

		}
	}
	
	public void loadFbx(File f)
	{
		try 
		{
			RandomAccessFile aFile = new RandomAccessFile(f.getAbsolutePath(), "r");
			FileChannel inChannel = aFile.getChannel();
			MappedByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.load(); 
			
			byte[] header = new byte[23];
			buffer.get(header);
			int version = buffer.getInt();
			
			println("FBX version = "+version);
			
			fbxReadNode(buffer);
			
			buffer.clear();
			
			inChannel.close();
			aFile.close();
		}
		catch (Exception e) 
		{

		}
	}
	
	public void fbxReadNode(ByteBuffer buffer) throws IOException
	{
		println("NODE");

		int endOffset = buffer.getInt();
		int numProperties  = buffer.getInt();
		int propertyListLen = buffer.getInt();
		int nameLen = buffer.get(); 
		byte[] name = new byte[nameLen];
		buffer.get(name);
		
		println("endOffset = "+endOffset);
		println("numProperties = "+numProperties);
		println("propertyListLen = "+propertyListLen);
		println("nameLen = "+nameLen);
		println("name = "+new String(name));
		
		// properties
		for (int i=0; i<numProperties; i++)
		{
			fbxReadProperty(buffer);
		}
		
		// nested nodes
		if ( buffer.position()<endOffset )
		{
			fbxReadNode(buffer);
		}
	}
	
	public void fbxReadProperty(ByteBuffer buffer) throws IOException
	{
		char propertyType = (char)buffer.getChar();
		
		println(propertyType);
		
		if (propertyType == 'Y')
		{
			short s = buffer.getShort();
			println(s);
		}
		else if (propertyType == 'C')
		{
			boolean boo = buffer.getChar()!=0;
			println(boo);
		}
		else if (propertyType == 'I')
		{
			int i = buffer.getInt();
			println(i);
		}
		else if (propertyType == 'F')
		{
			float f = buffer.getFloat();
			println(f);
		}
		else if (propertyType == 'D')
		{
			double d = buffer.getDouble();
			println(d);
		}
		else if (propertyType == 'L')
		{
			long l = buffer.getLong();
			println(l);
		}
	}
}
